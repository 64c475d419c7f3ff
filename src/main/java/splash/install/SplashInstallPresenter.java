/*
 * Presents the default keyboard-install splash page and connects its clicks and lifecycle to
 * install navigation, counters and analytics. The package to promote is resolved once in the
 * constructor and again after the theme info request returns a download list, at which point the
 * logo and description are updated to match. Both click targets run the same recordInstallClick,
 * which navigates to the package and bumps a click counter that is logged with the resume counter,
 * and onResume increments that resume counter. At teardown a reminder is scheduled if the last
 * resolved package is not installed.
 */
package splash.install;

import app.base.analytics.Analytics;
import app.base.presenter.contract.lifecycle.InstallHandler;
import app.base.util.ImeUpdateNavigator;
import app.base.util.InstallChecker;
import app.base.util.PrefsUtils;
import app.theme.event.EventLogger;
import app.theme.plugin.AppConfig;
import app.theme.plugin.request.RequestExecutor;
import app.theme.plugin.network.api.ApiRequest;
import keyboard.detect.KeyboardPackageResolver;
import keyboard.detect.entity.types.KeyboardTypes;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.ikeyboard.theme.red.moon.samurai.R;
import com.kikatech.theme.core.config.model.DownloadList;
import com.qisi.plugin.manager.App;
import com.qisi.plugin.request.model.ResultData;
import com.qisi.plugin.service.KeyboardInstallNotificationService;
import com.qisi.plugin.view.SplashInstallView;

import retrofit2.Response;

public class SplashInstallPresenter implements InstallHandler {

    private SplashInstallView view;
    private Context context;
    private String keyboardPackage;
    private boolean resumed;

    /**
     * The constructor resolves keyboardPackage once so clicks and onDestroy have a value even if
     * the theme info request never delivers usable data.
     */
    public SplashInstallPresenter(SplashInstallView view, Context context) {
        this.view = view;
        this.context = context;
        this.keyboardPackage = KeyboardPackageResolver.getInstance().resolve(context).getPackageName();
    }

    private void loadThemeInfo() {

        // Any null level in the response (the wrapper, its data or the download list) leaves the
        // package, logo and description as onCreate set them.
        RequestExecutor.execute(new ApiRequest.ResponseCallback<ResultData<DownloadList>>() {
            @Override
            public void onResponse(Response<ResultData<DownloadList>> response, ResultData<DownloadList> data) {
                if (data == null) {
                    return;
                }

                if (data.getData() == null) {
                    return;
                }

                if (data.getData().downloadList == null) {
                    return;
                }

                // The list is stored before keyboardPackage is resolved again, so the new value
                // reflects it. Clicks and onDestroy then use the refreshed package.
                KeyboardPackageResolver.getInstance().updateDownloadList(context, data.getData().downloadList);
                keyboardPackage = KeyboardPackageResolver.getInstance().resolve(context).getPackageName();
                String description = context.getString(R.string.splash_install_theme_description_theme);
                int logoRes;
                // The logo and wording follow the resolved package. For the first two branches
                // "Emoji " in the description is replaced with another word, and replace does
                // nothing if the resource text lacks that substring.
                if (KeyboardTypes.KIKA_PACKAGE_PRIMARY.equals(keyboardPackage) || KeyboardTypes.KIKA_PACKAGE_SECONDARY.equals(keyboardPackage)) {
                    logoRes = R.drawable.ic_logo_kika_without_word;
                    view.setInstallDescription(description.replace("Emoji ", "Nova "));
                } else if (KeyboardTypes.IKEY_PACKAGE.equals(keyboardPackage)) {
                    logoRes = R.drawable.ic_logo_ikey;
                    view.setInstallDescription(description.replace("Emoji ", "Aero "));
                } else {
                    logoRes = R.drawable.ic_logo_pro;
                    view.setInstallDescription(description);
                }
                view.setLogo(logoRes);
            }
        });

    }

    /**
     * Reads both counters, increments only the click count and stores it. For example, with 3
     * stored resumes and 1 stored click the params carry resume 3 and click 2, and 2 is saved.
     * Navigation uses whatever keyboardPackage holds at the moment of the click.
     */
    private EventLogger.EventParams recordInstallClick() {
        ImeUpdateNavigator.navigate(keyboardPackage, context);
        EventLogger.EventParams eventParams = new EventLogger.EventParams();

        SharedPreferences sharedPreferences = PrefsUtils.getPreferences(App.getContext());
        int pageResumeCount = sharedPreferences.getInt("install_page_count", 0);
        int pageClickInstallCount = sharedPreferences.getInt("install_page_click_install_count", 0);
        pageClickInstallCount++;

        eventParams.put("splash_install_resume_count", pageResumeCount + "");
        eventParams.put("splash_install_click_count", pageClickInstallCount + "");
        sharedPreferences.edit().putInt("install_page_click_install_count", pageClickInstallCount).apply();
        return eventParams;
    }

    @Override
    public void onCreate() {
        // The request starts before the flag-based logo is set; if its callback runs later, it
        // overwrites that logo and description with the package-based ones.
        loadThemeInfo();
        if (AppConfig.ikeyEnabled) {
            view.setLogo(R.drawable.ic_logo_ikey);
            view.setInstallDescription(context.getString(R.string.splash_install_theme_description_theme_ikey));
        }
        view.setKeyboardScreenshotRes(R.drawable.keyboard_preview_screenshot);


        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.EventParams eventParams = recordInstallClick();
                Analytics.logEventWithParams(context, "splash_install_click", "page_click", eventParams);
            }
        };
        view.setOnClickListener(onClickListener);
        // The page click and the install button share the counting and navigation logic and differ
        // only in the logged action name.
        view.setOnInstallListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.EventParams eventParams = recordInstallClick();
                Analytics.logEventWithParams(context, "splash_install_click", "button_click", eventParams);
            }
        });
    }

    @Override
    public void onDestroy() {
        // A reminder is scheduled only when the last resolved keyboardPackage is absent at
        // teardown.
        if (!InstallChecker.isKeyboardInstalled(context, keyboardPackage)) {
            KeyboardInstallNotificationService.scheduleReminder();
        }
    }

    @Override
    public void onPause() {
        view.pause();
    }

    @Override
    public void onResume() {
        view.resume();
        // The counter update is posted to the app handler and written with commit, which writes
        // synchronously on the thread that runs the posted task. The null checks cover an absent
        // app context or preferences object.
        App.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (App.getContext() != null) {
                    SharedPreferences sharedPreferences = PrefsUtils.getPreferences(App.getContext());
                    if (sharedPreferences != null) {
                        int pageResumeCount = sharedPreferences.getInt("install_page_count", 0);
                        pageResumeCount++;
                        sharedPreferences.edit().putInt("install_page_count", pageResumeCount).commit();
                    }
                }
            }
        });
        resumed = true;
    }

}
