/*
 * Base for the app tests. Each test gets its own AppLauncher in phone, static state that outlives
 * a test is reset before it, and any dialog still showing is dismissed after it. The helpers find
 * the install page, tap with a 50 ms advance, and read drawable names and log lines.
 */
package com.qisi.plugin;

import static org.robolectric.Shadows.shadowOf;

import adnetwork.AdNetwork;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.qisi.plugin.manager.SplashAdManager;
import com.qisi.plugin.view.SplashInstallView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives the app through AppLauncher; clears what the process keeps between two tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final AppLauncher phone = new AppLauncher();

    @Before
    public void newProcess() {
        // Both fields are static, so without this reset one test's ad state and unfilled units
        // would carry over into the next test.
        SplashAdManager.loadState = null;
        AdNetwork.unfilled.clear();
    }

    @After
    public void closeDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** The top activity's install view, inside the support fragment's wrapper. */
    protected SplashInstallView installPage() {
        ViewGroup content = (ViewGroup) phone.top().findViewById(android.R.id.content);
        // The page is the first child of the content view's first child. The cast fails if the top
        // activity shows anything else.
        return (SplashInstallView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** A tap, and the moment after it. */
    protected void tap(View view) {
        view.performClick();
        phone.advance(50);
    }

    protected String drawableName(View imageView) {
        // Expects a drawable created from a resource, so that its id names an entry.
        int res = shadowOf(((android.widget.ImageView) imageView).getDrawable()).getCreatedFromResId();
        return imageView.getResources().getResourceEntryName(res);
    }

    protected static boolean logged(String text) {
        return logCount(text) > 0;
    }

    protected static int logCount(String text) {
        int count = 0;
        // Counts every log message, whatever its tag, that contains the text, so a short text can
        // match several messages.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }
}
