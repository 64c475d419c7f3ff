/*
 * Each test launches the install page with an Intent, and optionally with a JSON answer from a
 * ConfigServer on the loopback address, then reads views, preferences, started intents and logged
 * events. AppConfig.configServerUrl is static: launch points it at port 9 on localhost, or at the
 * started server when an answer is given, and stopServer stops that server and restores port 9
 * after each test. The server answers on its own thread, so tests that give an answer poll with
 * waitForServer before checking the page.
 */
package splash.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.base.util.PrefsUtils;
import app.theme.plugin.AppConfig;
import configserver.ConfigServer;
import keyboard.detect.entity.types.KeyboardTypes;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.ikeyboard.theme.red.moon.samurai.R;
import com.qisi.plugin.AppLauncher;
import com.qisi.plugin.AppTestBase;
import com.qisi.plugin.view.SplashInstallView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Jobs 3 and 4: the install page, and a pushed promotion on it. */
public class InstallPageTest extends AppTestBase {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        // Restored here as well, so a later test never points at this test's stopped server.
        AppConfig.configServerUrl = "http://localhost:9/";
    }

    private SplashInstallView launch(Intent intent, String serverAnswer) throws Exception {
        AppConfig.configServerUrl = "http://localhost:9/";
        if (serverAnswer != null) {
            // The answer goes to a temp file because the server reads it anew for each request;
            // port 0 lets the system pick a free port, which is then read back.
            File file = File.createTempFile("theme-info", ".json");
            Files.write(file.toPath(), serverAnswer.getBytes());
            server = ConfigServer.start(0, file.toPath());
            AppConfig.configServerUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        }
        phone.launch(intent);
        // Gives launch work 100 ms of the test clock before the page is looked up.
        phone.advance(100);
        return installPage();
    }

    private String description(SplashInstallView page) {
        return ((TextView) page.findViewById(R.id.tv_description)).getText().toString();
    }

    /** Lets the config server's answer reach the main looper. */
    private void waitForServer(SplashInstallView page, String text) throws InterruptedException {
        // Up to 100 rounds of 30 ms real sleep plus 50 ms of the test clock, about 3 s in all,
        // stopping early once the text appears. When the text never appears, as in the
        // default-answer test, all 100 rounds run, which still gives the answer time to arrive.
        for (int i = 0; i < 100 && !description(page).contains(text); i++) {
            Thread.sleep(30);
            phone.advance(50);
        }
    }

    @Test
    public void serverListSelectsLogoAndDescription() throws Exception {
        // The answer lists only the secondary package, and the page must take its description and
        // logo from that entry.
        SplashInstallView page = launch(new Intent(), "{\"data\": {\"downloadList\": [\"" + KeyboardTypes.KIKA_PACKAGE_SECONDARY + "\"]}}");
        waitForServer(page, "Nova");
        assertEquals("Install Nova Keyboard to use this theme.", description(page));
        assertEquals("ic_logo_kika_without_word", drawableName(page.findViewById(R.id.iv_logo)));
    }

    @Test
    public void answerWithoutListKeepsDefaultsWhichShowNoAeroWhileItIsOff() throws Exception {
        SplashInstallView page = launch(new Intent(), "{\"data\": {}}");
        waitForServer(page, "Nova");
        // Without a downloadList the description stays empty and the logo stays ic_icon.
        assertEquals("", description(page));
        assertEquals("ic_icon", drawableName(page.findViewById(R.id.iv_logo)));
    }

    @Test
    public void tapsOpenStorePageAndAreCountedWithResumes() throws Exception {
        SplashInstallView page = launch(new Intent(), null);
        SharedPreferences prefs = PrefsUtils.getPreferences(phone.app);
        tap(page.findViewById(R.id.btn_cta));
        // The button opens the store page of the primary package, and the click is counted once in
        // preferences.
        assertEquals("market://details?id=" + KeyboardTypes.KIKA_PACKAGE_PRIMARY, phone.started.get(0).getDataString());
        assertEquals(1, prefs.getInt("install_page_click_install_count", 0));

        phone.leaveAndReturn();
        // Leaving and returning counts a second visit, so install_page_count becomes 2.
        assertEquals(2, prefs.getInt("install_page_count", 0));
        // A tap on the page body also opens the store, making two started intents, and the logged
        // event carries both counts as 2.
        tap(page);
        assertEquals(2, phone.started.size());
        assertTrue(logged("splash_install_click page_click {splash_install_resume_count=2, splash_install_click_count=2}"));
    }

    @Test
    public void leavingSchedulesReminderOnlyWhileKeyboardMissing() throws Exception {
        AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
        launch(new Intent(), null);
        // Finishing the page schedules an alarm; firing it must post the install notification.
        phone.top().finish();
        phone.advance(100);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        phone.advance(100);
        NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);
        assertEquals(phone.app.getString(R.string.notification_install), shadowOf(notifications).getAllNotifications().get(0)
                .extras.getString("android.text"));

        launch(new Intent(), null);
        // Once the primary package is installed, finishing the page must leave no alarm scheduled.
        AppLauncher.installKeyboard(KeyboardTypes.KIKA_PACKAGE_PRIMARY, 1300);
        phone.top().finish();
        phone.advance(100);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void pushDataShowsPromotionAndTapOpensIt() throws Exception {
        String push = "{\"smart_cross_id\": 7, \"title\": \"Star Chat\", \"icon\": \"http://localhost:9/icon.png\","
                + " \"referrer\": \"summer\", \"pkg_name\": \"com.example.starchat\"}";
        SplashInstallView page = launch(new Intent().putExtra("data", push), null);
        assertEquals(phone.app.getString(R.string.splash_install_theme_description_push), description(page));
        assertEquals(phone.app.getString(R.string.splash_install_theme), ((TextView) page.findViewById(R.id.btn_cta)).getText().toString());
        // With push data the gravity view is hidden, and the show event is logged with the push
        // id.
        assertEquals(View.GONE, page.findViewById(R.id.gravity_view).getVisibility());
        assertTrue(logged("push show [tech] {scenario=keyboard_install, push_id=7}"));

        tap(page);
        // The store URL uses the push's pkg_name but the fixed referrer keyboard_not_install_push,
        // not the push's own referrer value.
        assertEquals("market://details?id=com.example.starchat&referrer=keyboard_not_install_push", phone.started.get(0).getDataString());
        assertTrue(logged("push click [tech] {push_id=7, app=Star Chat, scenario=keyboard_install}"));
    }

    @Test
    public void pushDataThatParsesToNothingGivesPlainPage() throws Exception {
        // The string "null" parses to no push, so the plain page is shown with an empty
        // description and a visible gravity view.
        SplashInstallView page = launch(new Intent().putExtra("data", "null"), null);
        assertEquals("", description(page));
        assertNotNull(page.findViewById(R.id.gravity_view));
        assertEquals(View.VISIBLE, page.findViewById(R.id.gravity_view).getVisibility());
    }
}
