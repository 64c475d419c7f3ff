/*
 * Each public method fixes the label (show, click, apply_anyway) and passes to log, which packs
 * position and package into ordered params and sends them through Analytics with the app context.
 * logApplyAnyway always reports the position "popup".
 */
package app.tracking;

import app.base.analytics.Analytics;
import app.theme.event.EventLogger;

import com.qisi.plugin.manager.App;

/**
 * Events of the keyboard update guide (the dialog and the banner).
 */
public class UpdateEventLogger {

    public static void logShow(String name, String position, String pkg) {
        log(name, "show", position, pkg);
    }

    public static void logClick(String name, String position, String pkg) {
        log(name, "click", position, pkg);
    }

    public static void logApplyAnyway(String name, String pkg) {
        log(name, "apply_anyway", "popup", pkg);
    }

    private static void log(String name, String label, String position, String pkg) {
        EventLogger.EventParams params = new EventLogger.EventParams();
        params.put("position", position);
        params.put("package", pkg);
        Analytics.logEventWithParams(App.getContext(), name, label, params);
    }
}
