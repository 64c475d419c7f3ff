/*
 * Tests the splash screen online and offline, with a keyboard at version code 1300 installed
 * before each test. The online tests choose which splash units fill through AdNetwork.unfilled,
 * then check which ad is shown, which activity opens and with what extras. The offline test checks
 * the toast and the hand-off after 3 s. The home-key test checks that a close-system-dialogs
 * broadcast finishes the splash before anything is started.
 */
package app.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adnetwork.AdNetwork;
import app.ad.preload.ThemeAdPreloader;
import keyboard.detect.entity.types.KeyboardTypes;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ikeyboard.theme.red.moon.samurai.R;
import com.qisi.plugin.AppLauncher;
import com.qisi.plugin.AppTestBase;
import com.qisi.plugin.activity.SplashActivity;
import com.qisi.plugin.themestore.activity.TabThemeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 1 and 2: the splash, online and offline. */
public class SplashJobTest extends AppTestBase {

    @Before
    public void keyboardInstalled() {
        AppLauncher.installKeyboard(KeyboardTypes.KIKA_PACKAGE_PRIMARY, 1300);
    }

    @Test
    public void bestFilledSplashUnitOpensTabsWithItsAdIdAndPushExtras() {
        // Only splash-high is unfilled, so splash-banner-1, the next unit, is the ad shown, and
        // the tab page has opened by 650 ms.
        AdNetwork.unfilled.add("splash-high");
        phone.launch(new Intent().putExtra("data", "{}").putExtra("openType", "push").putExtra("showAlert", false));
        phone.advance(650);

        Intent opened = phone.top().getIntent();
        assertEquals(TabThemeActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(logged("showing ad of splash-banner-1"));
        // No skip_splash flag is set because an ad was shown. The push's data and showAlert pass
        // through, while openType arrives as SmartCross.
        assertFalse(opened.hasExtra("skip_splash"));
        assertEquals("{}", opened.getStringExtra("data"));
        assertEquals("SmartCross", opened.getStringExtra("openType"));
        assertFalse(opened.getBooleanExtra("showAlert", true));

        // The apply units were asked too, and are handed out best first.
        phone.advance(3000);
        // Six takes from five filled apply units: the five come back in unit order and the sixth
        // is null, so each id is handed out only once.
        List<String> applyAds = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            applyAds.add(ThemeAdPreloader.getInstance().takeAdId());
        }
        assertEquals(Arrays.asList("apply-high", "apply-native-1", "apply-medium", "apply-native-2", "apply-native", null), applyAds);
    }

    @Test
    public void withNoSplashAdProgressAdvancesAndTimeoutSkipsSplash() {
        // With all five splash units unfilled, the splash is still up at 6500 ms with progress
        // above 85% and the third status text. By 7100 ms it opens the tabs with skip_splash set
        // and no ad_id.
        AdNetwork.unfilled.addAll(Arrays.asList("splash-high", "splash-banner-1", "splash-medium", "splash-banner-2", "splash-banner"));
        Activity splash = phone.launch(new Intent());
        phone.advance(6500);

        assertTrue(phone.top() instanceof SplashActivity);
        // The progress text is read as a number once its percent sign is removed.
        int progress = Integer.parseInt(((TextView) splash.findViewById(R.id.tv_progress)).getText().toString().replace("%", ""));
        assertTrue(progress > 85);
        assertEquals(splash.getString(R.string.check_progress_3), ((TextView) splash.findViewById(R.id.tv_status)).getText().toString());

        phone.advance(600);
        assertTrue(phone.top() instanceof TabThemeActivity);
        assertTrue(phone.top().getIntent().getBooleanExtra("skip_splash", false));
        assertFalse(phone.top().getIntent().hasExtra("ad_id"));
    }

    @Test
    public void homeKeyClosesSplashAndTabsNeverOpen() {
        AdNetwork.unfilled.addAll(Arrays.asList("splash-high", "splash-banner-1", "splash-medium", "splash-banner-2", "splash-banner"));
        Activity splash = phone.launch(new Intent());
        phone.advance(500);
        // Sent at 500 ms, long before the hand-off. After 7000 ms more the splash is finishing and
        // phone.started is empty, so the tabs were never opened.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        phone.advance(7000);

        assertTrue(splash.isFinishing());
        assertTrue(phone.started.isEmpty());
    }

    @Test
    public void offlineShowsToastAndOpensTabsAfterThreeSeconds() {
        // Offline, the toast shows at launch and the splash is held for between 2900 and 3100 ms
        // before the tabs open with skip_splash set.
        AppLauncher.goOffline();
        Activity splash = phone.launch(new Intent());
        assertEquals(splash.getString(R.string.out_of_network), ShadowToast.getTextOfLatestToast());

        phone.advance(2900);
        assertTrue(phone.top() instanceof SplashActivity);
        phone.advance(200);
        assertTrue(phone.top() instanceof TabThemeActivity);
        assertTrue(phone.top().getIntent().getBooleanExtra("skip_splash", false));
    }
}
