/*
 * Formats each event as one log line of name, label and parameters, and marks it "(no consent)"
 * while the consent flag is off. logEvent and logTypedEvent both end in logEventWithParams. The
 * flag copies PrivacyConfig.privacyAgreed only when updateConsent runs, so it must be called again
 * after that answer changes.
 */
package app.base.analytics;

import app.theme.event.EventLogger;
import app.theme.sdk.core.config.PrivacyConfig;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's events to the log; the analytics backend is not part of the app.
 */
public class Analytics {

    public static final String TAG = "Analytics";

    private static boolean consent;

    public static void logEvent(Context context, String name, String label) {
        logEventWithParams(context, name, label, null);
    }

    public static void logEventWithParams(Context context, String name, String label, EventLogger.EventParams params) {
        Log.i(TAG, name + " " + label + (params == null ? "" : " " + params) + (consent ? "" : " (no consent)"));
    }

    public static void logTypedEvent(Context context, String category, String action, String type, EventLogger.EventParams params) {
        logEventWithParams(context, category, action + " [" + type + "]", params);
    }

    public static void updateConsent() {
        consent = PrivacyConfig.privacyAgreed;
    }
}
