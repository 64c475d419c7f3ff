/*
 * Presents the install splash page with content from a push message and sends taps to the
 * message's launch target. onCreate fills the view from the message and wires a single listener to
 * both the page and its install button; the listener picks a referrer, launches the message and
 * logs a click. A show event is logged once the view is set up, while the pause and resume
 * callbacks only forward to the view.
 */
package splash.push;

import app.base.analytics.Analytics;
import app.base.presenter.contract.lifecycle.InstallHandler;
import app.theme.event.EventLogger;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.ikeyboard.theme.red.moon.samurai.R;
import com.qisi.plugin.view.SplashInstallView;
import com.smartcross.app.SmartCrossLauncher;
import com.smartcross.app.model.PushMsgContentSmartCrossList;

public class PushInstallPresenter implements InstallHandler {

    private Context context;
    private SplashInstallView view;
    private PushMsgContentSmartCrossList pushMsg;
    /**
     * Set by the caller and fixed for the presenter's life; when true it overrides the message's
     * own referrer on click.
     */
    private final boolean keyboardNotInstalled;

    public PushInstallPresenter(Context context, SplashInstallView view, PushMsgContentSmartCrossList pushMsgContentSmartCrossList, boolean keyboardNotInstalled) {
        this.context = context;
        this.view = view;
        this.pushMsg = pushMsgContentSmartCrossList;
        this.keyboardNotInstalled = keyboardNotInstalled;
    }

    private void reportClick() {
        EventLogger.EventParams params = new EventLogger.EventParams();
        // Only reached through the click listener, which onCreate installs after confirming that
        // pushMsg is non-null.
        params.put("push_id", String.valueOf(pushMsg.getSmart_cross_id()));
        params.put("app", String.valueOf(pushMsg.getTitle()));
        params.put("scenario", "keyboard_install");
        Analytics.logTypedEvent(context, "push", "click", "tech", params);
    }

    private void reportShow() {
        EventLogger.EventParams params = new EventLogger.EventParams();
        params.put("scenario", "keyboard_install");
        if (pushMsg != null) {
            params.put("push_id", String.valueOf(pushMsg.getSmart_cross_id()));
        }
        Analytics.logTypedEvent(context, "push", "show", "tech", params);
    }

    @Override
    public void onCreate() {
        // Any missing dependency leaves the view unconfigured, with no listeners and no show event
        // logged.
        if (view == null || context == null || pushMsg == null) {
            return;
        }

        view.setLogo(pushMsg.getIcon());
        view.setKeyboardScreenshotImageUrl(pushMsg.getImpression_screenshot_url());
        view.setInstallDescription(context.getText(R.string.splash_install_theme_description_push));
        view.setCta(R.string.splash_install_theme);
        view.enablePushStyle();
        view.refreshLayout();
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String referrer;
                // The fixed referrer wins when the keyboard is missing. Otherwise the message's
                // referrer is used, and a null or empty value falls back to "CrossPush".
                if (keyboardNotInstalled) {
                    referrer = "keyboard_not_install_push";
                } else {
                    referrer = pushMsg.getReferrer();
                }
                if (TextUtils.isEmpty(referrer)) {
                    referrer = "CrossPush";
                }
                SmartCrossLauncher.launch(context, pushMsg, referrer);
                reportClick();
            }
        };
        view.setOnClickListener(onClickListener);
        // The same listener is used for both targets, so a page tap and a button tap launch and
        // report in the same way.
        view.setOnInstallListener(onClickListener);
        reportShow();
    }

    @Override
    public void onPause() {
        view.pause();
    }

    @Override
    public void onResume() {
        view.resume();
    }


    @Override
    public void onDestroy() {

    }

}
