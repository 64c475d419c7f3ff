/*
 * Keeps a process-wide record of which theme-apply ad units have finished loading, so a caller can
 * take the best one. preloadAds resets the failure counter and starts five requests through
 * AdManager, each tagged with a key. A successful load stores that key in loadedAds, and takeAdId
 * hands out and removes the unit id for the highest-priority stored key. Failure callbacks count
 * down a shared counter that, on reaching zero, starts one more request under key "3".
 */
package app.ad.preload;

import com.ikeyboard.theme.red.moon.samurai.R;
import com.qisi.plugin.manager.App;
import com.qisi.plugin.manager.SplashAdManager;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ThemeAdPreloader {

    /**
     * Maps a request key to the unit id that loaded; an entry stays only from its successful load
     * until the takeAdId call that consumes it.
     */
    private HashMap<String, String> loadedAds = new HashMap<>();
    /**
     * Set back to 3 by each preloadAds call; counting down 2, 1, 0, the third failure callback
     * after that starts the extra request.
     */
    private AtomicInteger errorCount = new AtomicInteger(3);

    private String applyHighId = App.getContext().getString(R.string.a4g_apply_high);
    private String applyNativeId1 = App.getContext().getString(R.string.admob_native_id_theme_apply_1);

    private String applyMediumId = App.getContext().getString(R.string.a4g_apply_medium);
    private String applyNativeId2 = App.getContext().getString(R.string.admob_native_id_theme_apply_2);

    private String applyNativeId = App.getContext().getString(R.string.admob_native_id_theme_apply);

    private void onRequestFailed() {
        int count = errorCount.decrementAndGet();
        if (count == 0) {
            // A load here stores key "3", which takeAdId maps to applyNativeId.
            requestAd("3",
                    SplashAdManager.getInstance().getAdUnitId(AdSlot.Native_Theme_Apply.ordinal()));
        }
    }

    private static class Holder {
        private static final ThemeAdPreloader instance = new ThemeAdPreloader();
    }

    public static ThemeAdPreloader getInstance() {
        return Holder.instance;
    }

    private ThemeAdPreloader() {
    }

    private void requestAd(final String key, final String value) {
         AdManager.getInstance().loadAd(App.getContext(), "apply", value, new AdManager.ApplyCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoaded(Object obj) {
                loadedAds.put(key, value);
            }

            @Override
            public void onFailed(String msg) {
                onRequestFailed();
            }

            @Override
            public void onFinish() {

            }
        });

    }

    /**
     * Checks keys in the fixed order a4g_high, 1, a4g_medium, 2, 3 and removes the first one
     * present, so each loaded ad is handed out once; returns null when none is stored. Example:
     * with "2" and "3" stored, the first call returns applyNativeId2 and the second returns
     * applyNativeId.
     */
    public String takeAdId() {

        if(loadedAds.containsKey("a4g_high")) {
            loadedAds.remove("a4g_high");
            return applyHighId;
        }

        if(loadedAds.containsKey("1")) {
            loadedAds.remove("1");
            return applyNativeId1;
        }


        if(loadedAds.containsKey("a4g_medium")) {
            loadedAds.remove("a4g_medium");
            return applyMediumId;
        }

        if(loadedAds.containsKey("2")) {
            loadedAds.remove("2");
            return applyNativeId2;
        }


        if(loadedAds.containsKey("3")) {
            loadedAds.remove("3");
            return applyNativeId;
        }

        return null;
    }

    public void preloadAds() {
        errorCount.set(3);
        requestAd("a4g_high", applyHighId);
        requestAd("1", applyNativeId1);

        requestAd("a4g_medium", applyMediumId);
        requestAd("2", applyNativeId2);

        requestAd("3", applyNativeId);
    }
}
