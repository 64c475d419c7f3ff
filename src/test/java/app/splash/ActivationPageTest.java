/*
 * Tests the activation page that the splash opens: the update path for a keyboard whose version
 * code is too old, applying the theme when the keyboard is or becomes the selected input method,
 * the splash ad and the homepage report, the restart after an uninstall, and links from push
 * promotions. Each test installs a keyboard, launches through phone and advances the fake clock,
 * then taps views and reads dialogs, started intents, broadcasts, notifications and log lines.
 * Selecting a keyboard means writing the default input method setting. A theme counts as sent when
 * an apply broadcast is addressed to the keyboard package.
 */
package app.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.apply.ThemeApplyTask;
import keyboard.detect.entity.types.KeyboardTypes;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.ikeyboard.theme.red.moon.samurai.R;
import com.qisi.plugin.AppLauncher;
import com.qisi.plugin.AppTestBase;
import com.qisi.plugin.activity.SplashActivity;
import com.qisi.plugin.themestore.activity.TabThemeActivity;
import com.qisi.plugin.view.SplashInstallView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: the activation page that the splash opens. */
public class ActivationPageTest extends AppTestBase {

    /**
     * Every test installs this one package, selects it and counts broadcasts sent to it.
     */
    private static final String KEYBOARD = KeyboardTypes.KIKA_PACKAGE_PRIMARY;

    /** Offline the splash opens the page after 3 s, with no ad. */
    private SplashInstallView openPage(int versionCode, Intent launch) {
        AppLauncher.installKeyboard(KEYBOARD, versionCode);
        AppLauncher.goOffline();
        phone.launch(launch);
        phone.advance(3100);
        assertTrue(phone.top() instanceof TabThemeActivity);
        return installPage();
    }

    /**
     * Writes the secure default input method setting. The tests pass package/.Ime for the
     * keyboard, or another package's id to mean that a different keyboard is selected.
     */
    private void selectKeyboard(String inputMethod) {
        Settings.Secure.putString(phone.app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, inputMethod);
    }

    /**
     * Counts over every broadcast recorded since the test began, so each result is a running total
     * and not the number sent by the last step alone.
     */
    private int themesSent() {
        int sent = 0;
        for (Intent intent : shadowOf(phone.app).getBroadcastIntents()) {
            if (ThemeApplyTask.ACTION_APPLY_THEME.equals(intent.getAction()) && KEYBOARD.equals(intent.getPackage())) {
                sent++;
            }
        }
        return sent;
    }

    private String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.contentTV)).getText().toString();
    }

    @Test
    public void tooOldKeyboardGetsUpdateBannerAndDialog() {
        // Version code 1299 gives installKeyboard the version name 12.99.0.4077, which the banner
        // and the dialog show as 12.99.0. The tests treat 1300 as new enough.
        SplashInstallView page = openPage(1299, new Intent());
        assertEquals("ic_logo_kika_without_word", drawableName(page.findViewById(R.id.iv_logo)));
        assertEquals("Activate", ((TextView) page.findViewById(R.id.btn_cta)).getText().toString());

        // The privacy dialog comes first; once answered, the update banner slides in.
        phone.advance(300);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree));
        assertEquals("Keyboard 12.99.0 is too old for the gravity keyboard effect. Tap to update.",
                ((TextView) page.findViewById(R.id.contentTV)).getText().toString());

        // The first tap opens the update dialog. Its update button closes the dialog and opens the
        // store page for the keyboard package.
        tap(page.findViewById(R.id.btn_cta));
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("This gravity keyboard theme needs a newer keyboard than version 12.99.0. Update it to see the gravity keyboard effect.", text(update));
        tap(update.findViewById(R.id.updateBtn));
        assertFalse(update.isShowing());
        assertEquals("market://details?id=" + KEYBOARD, phone.started.get(phone.started.size() - 1).getDataString());

        // Once the keyboard is selected, the tap opens a dialog whose apply-anyway button sends
        // exactly one theme broadcast.
        selectKeyboard(KEYBOARD + "/.Ime");
        tap(page.findViewById(R.id.btn_cta));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.applyAnywayBtn));
        assertEquals(1, themesSent());
    }

    @Test
    public void newEnoughKeyboardAppliesOnTapAndPendingApplyCompletesOnReturn() {
        SplashInstallView page = openPage(1300, new Intent());
        NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);
        // At 1300 the page posts a notification with the activate text as soon as it opens.
        assertEquals(phone.app.getString(R.string.notification_activate),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));

        // With another keyboard selected, the tap opens the input method settings, sends no theme
        // and removes the notification.
        selectKeyboard("com.example.other/.Ime");
        tap(page.findViewById(R.id.btn_cta));
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, phone.started.get(phone.started.size() - 1).getAction());
        assertEquals(0, themesSent());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        selectKeyboard(KEYBOARD + "/.Ime");
        // Selecting the keyboard while the user is away finishes the pending apply on return. A
        // second return sends nothing more, so the pending apply is used only once.
        phone.leaveAndReturn();
        assertEquals(1, themesSent());
        phone.leaveAndReturn();
        assertEquals(1, themesSent());
    }

    @Test
    public void splashAdIsShownAndHoldsBackHomepageReport() {
        AppLauncher.installKeyboard(KEYBOARD, 1300);
        // Online, with every unit filling, the first splash unit's ad is shown by 400 ms, and the
        // homepage report is held back until the user leaves and returns.
        phone.launch(new Intent());
        phone.advance(400);
        assertTrue(logged("showing ad of splash-high"));
        assertFalse(logged("themeapk_homepage"));

        phone.leaveAndReturn();
        assertTrue(logged("themeapk_homepage show {source=icon}"));

        // Later returns show the privacy dialog, not the ad again.
        phone.leaveAndReturn();
        // Two more returns and 300 ms later, splash-high's apply has been tracked only once, and
        // the dialog now showing is the privacy dialog.
        phone.leaveAndReturn();
        phone.advance(300);
        assertEquals(1, logCount("track apply splash-high"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void uninstalledKeyboardRestartsSplash() {
        openPage(1300, new Intent());
        // Removing the keyboard while the page is in the background sends the user back to the
        // splash on return, with source set to applied.
        shadowOf(phone.app.getPackageManager()).removePackage(KEYBOARD);
        phone.leaveAndReturn();
        assertTrue(phone.top() instanceof SplashActivity);
        assertEquals("applied", phone.top().getIntent().getStringExtra("source"));
    }

    @Test
    public void pushExtrasShowPromotionOpenedWithItsReferrer() {
        // The payload is left without its closing brace so that each launch can either add a
        // referrer field or just close it.
        String push = "{\"smart_cross_id\": 7, \"title\": \"Star Chat\", \"pkg_name\": \"com.example.starchat\"";
        SplashInstallView page = openPage(1300, new Intent().putExtra("data", push + ", \"referrer\": \"summer\"}")
                .putExtra("openType", "push").putExtra("showAlert", false));
        assertEquals(phone.app.getString(R.string.splash_install_theme_description_push),
                ((TextView) page.findViewById(R.id.tv_description)).getText().toString());
        // The tap opens the promoted package's store link with the push's referrer appended. The
        // second launch has no referrer field, so its link falls back to CrossPush.
        tap(page);
        assertEquals("market://details?id=com.example.starchat&referrer=summer", phone.started.get(phone.started.size() - 1).getDataString());

        // Cleared so that the last intent checked below comes from the second launch.
        phone.started.clear();
        phone.launch(new Intent().putExtra("data", push + "}").putExtra("openType", "push").putExtra("showAlert", false));
        phone.advance(3100);
        tap(installPage());
        assertEquals("market://details?id=com.example.starchat&referrer=CrossPush", phone.started.get(phone.started.size() - 1).getDataString());
    }
}
