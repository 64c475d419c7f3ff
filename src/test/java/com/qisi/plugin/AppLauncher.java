/*
 * Simulates a phone around the app under Robolectric. launch starts the launcher activity found
 * through the package manager. advance runs the main looper in 50 ms steps, and after each step
 * follow drains the started services and activities: it runs services, stacks the app's own
 * activities on the activities list and tears down the ones that finish. The tests read the
 * activities and started lists, and leaveAndReturn needs an activity on the list, so a launch
 * comes first. The static helpers set up the package manager and the network before a launch, and
 * run prints each new screen, toast and dialog.
 */
package com.qisi.plugin;

import static org.robolectric.Shadows.shadowOf;

import adnetwork.AdNetwork;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the app as a phone would: starts the manifest's launcher activity, lets the main looper run,
 * follows the activities and services the app starts, and pauses and destroys the activities that
 * finish. Its run() prints what each screen shows; the tests drive the app through it.
 * <p>
 * mvn -B test -Dtest=AppLauncher [-Doffline=true] [-Dkeyboard=PACKAGE -Dkeyboard.version=CODE]
 * [-Dunfilled=UNIT,UNIT] [-Dseconds=12]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Every advance moves the clock in steps of this size. An advance of 120 ms runs three steps,
     * 150 ms in all, so times are rounded up to a multiple of 50.
     */
    private static final long STEP_MS = 50;

    public final Application app = RuntimeEnvironment.getApplication();
    /** The app's running activities, the top one last. */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Every activity intent the app started, its own and others'. */
    public final List<Intent> started = new ArrayList<>();

    /**
     * Registers the package with the given version code and a version name built from it. For
     * example, 1300 becomes 13.0.0.4077 and 1299 becomes 12.99.0.4077.
     */
    public static void installKeyboard(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = (versionCode / 100) + "." + (versionCode % 100) + ".0.4077";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is what the app reads as having no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Starts the launcher activity, as a tap on the app's icon does, with the given extras. */
    public Activity launch(Intent intent) {
        // Frames come only as time passes, so animations don't move the clock on their own.
        ShadowChoreographer.setPaused(true);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match for the launcher query. The caller's intent keeps its extras and
        // only has its class set.
        String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        start(intent.setClassName(app, launcher));
        return top();
    }

    public Activity top() {
        // Null while no activity is on the list.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Lets this much time pass on the main looper, following what the app starts and finishes. */
    public void advance(long ms) {
        for (long t = 0; t < ms; t += STEP_MS) {
            // Each step idles the looper for 50 ms and then follows. So an activity started during
            // one step is created before the next step's messages run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            follow();
        }
    }

    /** The user leaves the top activity (home, or another app) and comes back to it. */
    public void leaveAndReturn() {
        // Only the top activity is paused and stopped. The 50 ms advance in between lets anything
        // the app posted while stopping run before the activity comes back, and the second advance
        // does the same after resume.
        ActivityController<? extends Activity> controller = activities.get(activities.size() - 1);
        controller.pause().stop();
        advance(STEP_MS);
        controller.restart().start().resume();
        advance(STEP_MS);
    }

    private void follow() {
        Intent intent;
        // Services are drained before activities. Each one goes through create, start and destroy
        // in a single call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(intent);
            // Intents with no component, or for other packages, such as store links and settings
            // screens, are only recorded and are never started here.
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                start(intent);
            }
        }
        // Loops over a copy because finished controllers are removed from activities inside the
        // loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                // Only the top activity is still resumed, so only it needs a pause before stop and
                // destroy. The ones below were paused and stopped when they were covered.
                if (controller.get() == top()) {
                    controller.pause();
                }
                controller.stop().destroy();
                activities.remove(controller);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The current top is paused before the new activity is set up and stopped after it.
            // This is the order Android uses when one activity covers another.
            ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
            if (below != null) {
                below.pause();
            }
            activities.add(Robolectric.buildActivity(type, intent).setup());
            if (below != null) {
                below.stop();
            }
        } catch (ClassNotFoundException e) {
            // A component class that isn't on the test classpath fails the test here.
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Uses flags 0 and start id 1, and destroys the service as soon as the command
            // returns.
            Robolectric.buildService(type, intent).create().startCommand(0, 1).destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible texts and images of a view tree, one per line. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        // Invisible views are skipped along with all their children. A TextView with text or an
        // ImageView with a drawable prints one line, and only other view groups are searched
        // further.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  text: ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // A drawable created from a resource is printed by its entry name. Any drawable with
            // an id of 0 or less prints as loaded.
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            out.append("  image: ").append(res > 0 ? view.getResources().getResourceEntryName(res) : "loaded").append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void run() {
        // Reads the properties offline, keyboard, keyboard.version (1300 if unset), unfilled and
        // seconds (12 if unset).
        if (Boolean.getBoolean("offline")) {
            goOffline();
        }
        if (System.getProperty("keyboard") != null) {
            installKeyboard(System.getProperty("keyboard"), Integer.getInteger("keyboard.version", 1300));
        }
        // With no unfilled property, the split yields one empty string, which is added as a unit
        // name.
        AdNetwork.unfilled.addAll(Arrays.asList(System.getProperty("unfilled", "").split(",")));
        // Makes the shadow alarm manager run scheduled alarms on its own.
        ShadowAlarmManager.setAutoSchedule(true);
        launch(new Intent());
        Activity shown = null;
        Toast toast = null;
        Dialog dialog = null;
        // Checks every 500 ms of simulated time, and prints each new top activity, toast or dialog
        // once, at the time it was first seen.
        for (long ms = 0; ms < Integer.getInteger("seconds", 12) * 1000L; ms += 500) {
            if (top() != shown) {
                shown = top();
                System.out.println(String.format("[%5d ms] %s%s\n%s", ms, shown.getClass().getSimpleName(),
                        shown.getIntent().getExtras() == null ? "" : " " + shown.getIntent().getExtras(),
                        describe(shown.getWindow().getDecorView())));
            }
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println(String.format("[%5d ms] toast: %s", ms, ShadowToast.getTextOfLatestToast()));
            }
            if (ShadowDialog.getLatestDialog() != dialog) {
                dialog = ShadowDialog.getLatestDialog();
                System.out.println(String.format("[%5d ms] dialog:\n%s", ms, describe(dialog.getWindow().getDecorView())));
            }
            advance(500);
        }
        // After the loop, prints the final screen and then every intent recorded in started,
        // including those meant for other packages.
        System.out.println("Now showing " + top().getClass().getSimpleName() + ":\n" + describe(top().getWindow().getDecorView()));
        for (Intent intent : started) {
            System.out.println("started: " + intent);
        }
    }
}
