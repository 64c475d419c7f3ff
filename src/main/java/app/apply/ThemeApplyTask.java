package app.apply;

import app.ad.preload.AdManager;
import keyboard.detect.KeyboardPackageResolver;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Sends this theme to the resolved keyboard. When that keyboard is not the selected input method,
 * the input-method settings open first and complete() sends the theme afterwards.
 */
public class ThemeApplyTask {

    public static final String ACTION_APPLY_THEME = "keyboard.intent.action.APPLY_THEME";
    /**
     * Values returned by apply(). PENDING means the settings page is open and complete() must
     * still be called.
     */
    public static final int STATE_PENDING = 144;
    public static final int STATE_APPLIED = 145;

    private Activity activity;
    private String keyboardPackage;
    private String adId;

    public int apply(Activity activity, String adId) {
        this.activity = activity;
        this.adId = adId;
        keyboardPackage = KeyboardPackageResolver.getInstance().resolve(activity).getPackageName();
        String selected = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // DEFAULT_INPUT_METHOD holds "package/service". The added "/" keeps a package "com.ab"
        // from matching the prefix "com.a".
        if (selected == null || !selected.startsWith(keyboardPackage + "/")) {
            activity.startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
            return STATE_PENDING;
        }
        complete();
        return STATE_APPLIED;
    }

    /**
     * Sends the theme, then shows the ad handed to apply.
     */
    public void complete() {
        // Needs apply() to have run first, since that is where activity, keyboardPackage and adId
        // are set.
        Intent intent = new Intent(ACTION_APPLY_THEME).setPackage(keyboardPackage)
                .putExtra("theme_package", activity.getPackageName());
        activity.sendBroadcast(intent);
        // A null or empty adId sends the theme without showing any ad.
        if (!TextUtils.isEmpty(adId)) {
            AdManager.getInstance().show(adId);
        }
    }
}
