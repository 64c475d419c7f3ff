/*
 * Shows a one-time privacy consent dialog and records the user's answer in default shared
 * preferences under "isAgree". The dialog is skipped if the activity is missing or finishing, if a
 * dialog is already showing, or if consent was already stored; in each of those cases the callback
 * fires at once. Otherwise the dialog's layout, link span and buttons are set up, and EU users
 * (chosen by country code or a debug log-tag override) see no "no" button. Every choice goes
 * through acceptPrivacy, which dismisses the one static dialog, and that dismissal triggers the
 * callback.
 */
package privacy;

import app.theme.sdk.core.locale.LocaleUtils;
import app.theme.sdk.core.config.PrivacyConfig;
import app.base.analytics.Analytics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ikeyboard.theme.red.moon.samurai.R;
import com.qisi.plugin.manager.App;

public class PrivacyDialogHelper {

    /**
     * The only dialog instance, shared by all calls; showPrivacyDialogWithCallback checks whether
     * it is showing, and acceptPrivacy dismisses it.
     */
    private static Dialog dialog;

    /**
     * Two-letter uppercase codes, matched case-insensitively against the device country code and
     * also used as log tag names for the debug override.
     */
    public static String[] euCountryCodes = {"AT","BE","BG","HR","CY","CZ","DK","EE","FI","FR","DE","GR","HU","IE","IT","LV","LT","LU","MT","NL","PL","PT","RO","SK","SI","ES","SE","GB"};

    // Debug override: enabling the "privacy" log tag together with a country code tag forces EU mode
    public static boolean isEuUser(Context context){
        if(Log.isLoggable("privacy", Log.DEBUG)){
            for (String euCountryCode : euCountryCodes) {
                if(Log.isLoggable(euCountryCode, Log.DEBUG)){
                    return true;
                }
            }
        }
        // The comparison ignores case, so a locale code "de" matches "DE". A null or unlisted code
        // matches nothing, and the method returns false.
        String countryCode = LocaleUtils.getCountryCode(context);
        for (String euCountryCode : euCountryCodes) {
            if(euCountryCode.equalsIgnoreCase(countryCode)){
                return true;
            }
        }
        return false;
    }

    /**
     * Both buttons and the non-EU back key call this, so declining also stores "isAgree" as true
     * and the dialog is not shown again; only PrivacyConfig.privacyAgreed tells the two answers
     * apart. Dismissing here fires the dismiss listener, which runs the caller's callback.
     */
    private static void acceptPrivacy(Activity activity) {
        if (dialog != null) {
            dialog.dismiss();
        }
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isAgree",true).apply();
        Analytics.updateConsent();
    }

    public interface PrivacyCallback {
        void onComplete();
    }

    /**
     * Same as the callback variant with a null callback, which every branch checks before calling.
     */
    public static void showPrivacyDialog(Activity activity) { showPrivacyDialogWithCallback(activity, null);
    }

    public static void showPrivacyDialogWithCallback(Activity activity, PrivacyCallback callback) {
        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }

        // Stops a second dialog from replacing the shared static one while the first is still
        // visible; the new caller is completed right away instead of waiting.
        if (dialog != null && dialog.isShowing()) {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean isAgree = sharedPreferences.getBoolean("isAgree",false);
        if(isAgree){
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy, null);
        TextView content = dialogView.findViewById(R.id.tv_content);

        String appName = activity.getString(R.string.app_name);
        String text = activity.getString(R.string.privacy_policy_content);
        // The content resource is a format string, and the app name fills its placeholder before
        // the spans are laid over the result.
        String privacyTextString = String.format(text,appName);
        SpannableString privacyText  = new SpannableString(privacyTextString);
        String privacyPolicyString = activity.getString(R.string.privacy_policy);
        // The clickable range covers the first occurrence of the privacy policy text inside the
        // formatted content, from its start index to start plus its length.
        final int start = privacyTextString.indexOf(privacyPolicyString);
        final int end = privacyTextString.indexOf(privacyPolicyString)+privacyPolicyString.length();

        privacyText.setSpan(new ClickableSpan(){
                @Override
                public void onClick(View widget) {
                    PrivacyDialogHelper.openPrivacyPolicy(activity);
                }
            },start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The link color and the click handler share the same start and end, so the colored text
        // is exactly the text that responds to taps.
        privacyText.setSpan(new ForegroundColorSpan(Color.parseColor("#1B9AE7")),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setText(privacyText);
        // Without LinkMovementMethod the TextView would not send taps to the ClickableSpan.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        TextView agree = dialogView.findViewById(R.id.btn_agree);
        TextView no = dialogView.findViewById(R.id.btn_no);
        
        // The EU check uses the application context, not the activity. The same flag later picks
        // the visibility of the no button, the analytics event names and how the back key behaves.
        final boolean isEu = PrivacyDialogHelper.isEuUser(App.getContext());
        if(isEu){
            no.setVisibility(View.GONE);
        }else {
            no.setVisibility(View.VISIBLE);
        }

        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyConfig.privacyAgreed = true;
                if(isEu){
                    Analytics.logEvent(App.getContext(),"eu_privacy_pop","button_click");
                }else {
                    Analytics.logEvent(App.getContext(),"privacy_pop","button_click");
                }
                Toast.makeText(activity, activity.getString(R.string.privacy_agree_toast), Toast.LENGTH_SHORT).show();
                // The toast is shown before the dialog is dismissed, while in the no handler the
                // dismissal comes first.
                acceptPrivacy(activity);
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyConfig.privacyAgreed = false;
                Analytics.logEvent(App.getContext(),"privacy_pop","no_button_click");
                acceptPrivacy(activity);
                Toast.makeText(activity, activity.getString(R.string.privacy_no_toast), Toast.LENGTH_SHORT).show();
            }
        });

        // Create the dialog
        dialog = new Dialog(activity, R.style.MyDialog);
        // Not cancelable, so neither back nor an outside touch closes it unless the key listener
        // below acts.
        dialog.setCancelable(false);
        dialog.setContentView(dialogView);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK){
                    Analytics.logEvent(App.getContext(),"privacy_pop","back_click");
                    // Only non-EU users can get past the dialog with back; that counts as
                    // declining. For EU users it returns false, and because the dialog is not
                    // cancelable the press does nothing, so agree is the only way out.
                    if(!isEu){
                        acceptPrivacy(activity);
                        Toast.makeText(activity, activity.getString(R.string.privacy_no_toast), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
                return false;
            }
        });
        // Every path that closes the dialog passes through dismiss, so this one listener is the
        // single place where the callback runs after the dialog appears.
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(0.5f);
        }

        if(isEu){
            Analytics.logEvent(activity,"eu_privacy_pop","pop_show");
        }else {
            Analytics.logEvent(activity,"privacy_pop","pop_show");
        }
        dialog.show();
    }

    private static void openPrivacyPolicy(Context context) {
        Analytics.logEvent(context,"eu_privacy_pop","privacy_clause_click");
        String url = "https://www.theme-site.example/privacy_emoji_theme_keyboard.html";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is set because the method accepts any Context, and starting an activity from a
        // non-activity context requires it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
