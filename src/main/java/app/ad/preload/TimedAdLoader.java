/*
 * Loads five splash ad units in parallel and reports one winner to a listener, favouring the first
 * two slots for a short window. startLoading records the start time and requests slots 0 to 4.
 * Every completion callback updates pendingCount and one of the per-slot arrays, then reruns
 * dispatchResult, which either reports a loaded id, keeps waiting or reports failure.
 */
package app.ad.preload;

import android.os.SystemClock;
import android.util.SparseArray;

import com.ikeyboard.theme.red.moon.samurai.R;
import com.qisi.plugin.manager.App;

public class TimedAdLoader {

    public interface LoadListener {
        void onLoaded(String adId);
        void onFailed();
    }

    private LoadListener listener;

    /**
     * Requests started but not yet answered by either callback; onFailed can fire only once this
     * is back to zero.
     */
    private int pendingCount;
    private long startTime;

    private final String placement;
    private final SparseArray<String> primaryAds = new SparseArray<>();
    private final SparseArray<String> fallbackAds = new SparseArray<>();


    public TimedAdLoader(String placement) {
        this.placement = placement;
    }

    /**
     * Runs only after a callback, so a decision is made only when some request completes. Example:
     * slot 3 loads at 1200 ms while slot 0 is pending, so the loop returns and waits. If slot 0
     * then answers through the fallback callback and slot 1 loads, slot 1's id is reported. After
     * 3000 ms the lowest loaded slot of all five wins.
     */
    private void dispatchResult() {

        if (listener == null) {
            return;
        }

        // During the first 3 seconds only the two highest-priority slots count;
        // wait while one of them is still pending.
        long timeDiff = SystemClock.elapsedRealtime() - startTime;
        if (timeDiff <= 3000) {

            for (int i = 0; i <= 1; i++) {
                String adId = primaryAds.get(i);
                if (adId != null) {
                    listener.onLoaded(adId);
                    return;
                }

                // Slot i has no result of either kind yet, so stop and wait rather than fall
                // through to lower-priority slots.
                if(fallbackAds.get(i) == null) {
                    return;
                }
            }
        }

        for (int i = 0; i <= 4; i++) {
            String adId = primaryAds.get(i);
            if (adId != null) {
                listener.onLoaded(adId);
                return ;
            }
        }


        // Reached only when no slot has a primary result; while requests are still pending, a
        // later callback dispatches again.
        if(pendingCount == 0) {
            listener.onFailed();
        }
    }

    private void requestAd(final int index, final String adId) {
        pendingCount++;
        AdManager.getInstance().loadAd(App.getContext(), placement, adId, new AdManager.RequestCallback() {
            @Override
            public void onPrimaryLoaded(Object obj) {
                pendingCount--;
                primaryAds.put(index, adId);
                dispatchResult();
            }

            @Override
            public void onFallbackLoaded(String message) {
                pendingCount--;
                fallbackAds.put(index, adId);
                dispatchResult();
            }
        });
    }

    public void startLoading() {
        startTime = SystemClock.elapsedRealtime();

        requestAd(0, App.getContext().getString(R.string.a4g_splash_high));
        requestAd(1, App.getContext().getString(R.string.banner_ad_unit_id_1));

        requestAd(2, App.getContext().getString(R.string.a4g_splash_medium));
        requestAd(3, App.getContext().getString(R.string.banner_ad_unit_id_2));

        requestAd(4, App.getContext().getString(R.string.banner_ad_unit_id));

    }

    /**
     * With the listener null, dispatchResult returns without reporting, so results arriving later
     * are dropped.
     */
    public void clearListener() {
        listener = null;
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }
}
