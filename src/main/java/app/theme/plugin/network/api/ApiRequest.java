/*
 * Retrofit interface for the config server. getThemeInfo sends GET theme/info with the theme's
 * package as the "package" query, and ResponseCallback hands back the response with its parsed
 * body.
 */
package app.theme.plugin.network.api;

import com.kikatech.theme.core.config.model.DownloadList;
import com.qisi.plugin.request.model.ResultData;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The config server's API.
 */
public interface ApiRequest {

    interface ResponseCallback<T> {
        void onResponse(Response<T> response, T data);
    }

    @GET("theme/info")
    Call<ResultData<DownloadList>> getThemeInfo(@Query("package") String themePackage);
}
