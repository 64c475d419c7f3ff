/*
 * Sends one theme-info request for this app's own package name and hands the parsed envelope to
 * the caller's callback. The client is assembled inside execute from AppConfig.configServerUrl,
 * the shared Gson instance and App's main-thread handler as the callback executor, so App.onCreate
 * must have run first.
 */
package app.theme.plugin.request;

import app.theme.plugin.AppConfig;
import app.theme.plugin.network.api.ApiRequest;

import android.util.Log;

import com.kikatech.theme.core.config.model.DownloadList;
import com.qisi.plugin.manager.App;
import com.qisi.plugin.manager.JsonManager;
import com.qisi.plugin.request.model.ResultData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Asks the config server for this theme's info. The callback runs on the main thread, and only
 * when the server answered.
 */
public class RequestExecutor {

    public static void execute(final ApiRequest.ResponseCallback<ResultData<DownloadList>> callback) {
        // A new client is built on every call. Retrofit rejects a base URL that does not end in
        // "/", and the default URL ends in one.
        ApiRequest api = new Retrofit.Builder()
                .baseUrl(AppConfig.configServerUrl)
                .addConverterFactory(GsonConverterFactory.create(JsonManager.getInstance().getGson()))
                .callbackExecutor(App.getHandler()::post)
                .build()
                .create(ApiRequest.class);
        api.getThemeInfo(App.getContext().getPackageName()).enqueue(new Callback<ResultData<DownloadList>>() {
            @Override
            public void onResponse(Call<ResultData<DownloadList>> call, Response<ResultData<DownloadList>> response) {
                // This runs for any HTTP answer, not only success; for an error status Retrofit
                // gives a null body, so callers must check data for null.
                callback.onResponse(response, response.body());
            }

            @Override
            public void onFailure(Call<ResultData<DownloadList>> call, Throwable t) {
                // Network and parsing failures end here, and the caller's callback is not invoked.
                Log.w("RequestExecutor", "theme info request failed: " + t);
            }
        });
    }
}
