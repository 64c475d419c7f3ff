/*
 * Stand-in for the ad network's SDK, which is outside the app and not rebuilt here. It answers one
 * request at a time, each after a short network-like delay on the main thread, and fills it unless
 * the run has marked that unit unfilled. Showing an ad only logs it.
 */
package adnetwork;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class AdNetwork {

    public interface Listener {
        void onFilled(Object ad);

        void onNoFill(String message);
    }

    public static final long DELAY_MS = 300;

    /**
     * Unit ids that a run marks unfilled.
     */
    public static final Set<String> unfilled = new HashSet<>();

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Object ANSWER = new Object();
    private static long busyUntil;

    public static void request(final String unitId, final Listener listener) {
        // Idle when no answer is pending: the next one comes a delay from now.
        if (!handler.hasMessages(0, ANSWER)) {
            busyUntil = SystemClock.uptimeMillis();
        }
        busyUntil += DELAY_MS;
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (unfilled.contains(unitId)) {
                    listener.onNoFill("no fill for " + unitId);
                } else {
                    listener.onFilled("ad of " + unitId);
                }
            }
        }, ANSWER, busyUntil);
    }

    public static void show(Object ad) {
        Log.i("AdNetwork", "showing " + ad);
    }
}
