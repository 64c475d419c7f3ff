/*
 * Requests ad units from the ad network and stores each filled ad under its unit id in one
 * process-wide map until show takes it out. Both loadAd overloads store a fill the same way and
 * differ only in the callback they report to.
 */
package app.ad.preload;

import adnetwork.AdNetwork;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * Loads ad units from the ad network and keeps each loaded ad until it is shown.
 */
public class AdManager {

    /**
     * Calls come in a fixed order: onStart before the request, then onLoaded or onFailed, then
     * onFinish after either outcome.
     */
    public interface ApplyCallback {
        void onStart();

        void onLoaded(Object ad);

        void onFailed(String message);

        void onFinish();
    }

    public interface RequestCallback {
        void onPrimaryLoaded(Object ad);

        void onFallbackLoaded(String message);
    }

    private static final AdManager instance = new AdManager();

    /**
     * Keyed by unit id, so a second fill for the same unit replaces the stored ad before it is
     * shown.
     */
    private final HashMap<String, Object> loadedAds = new HashMap<>();

    public static AdManager getInstance() {
        return instance;
    }

    public void loadAd(Context context, String placement, final String unitId, final ApplyCallback callback) {
        callback.onStart();
        AdNetwork.request(unitId, new AdNetwork.Listener() {
            @Override
            public void onFilled(Object ad) {
                loadedAds.put(unitId, ad);
                callback.onLoaded(ad);
                callback.onFinish();
            }

            @Override
            public void onNoFill(String message) {
                callback.onFailed(message);
                callback.onFinish();
            }
        });
    }

    /**
     * Unlike the ApplyCallback overload, this gives no start or finish calls, and a no-fill goes
     * to onFallbackLoaded with the network's message.
     */
    public void loadAd(Context context, String placement, final String unitId, final RequestCallback callback) {
        AdNetwork.request(unitId, new AdNetwork.Listener() {
            @Override
            public void onFilled(Object ad) {
                loadedAds.put(unitId, ad);
                callback.onPrimaryLoaded(ad);
            }

            @Override
            public void onNoFill(String message) {
                callback.onFallbackLoaded(message);
            }
        });
    }

    /**
     * Shows the ad loaded for this unit, once. False when none is loaded.
     */
    public boolean show(String adId) {
        // Removing the ad rather than reading it is what limits each loaded ad to one show.
        Object ad = loadedAds.remove(adId);
        if (ad == null) {
            return false;
        }
        AdNetwork.show(ad);
        return true;
    }

    public void track(Context context, String placement, String adId, String extra) {
        Log.i("AdManager", "track " + placement + " " + adId + (extra == null ? "" : " " + extra));
    }
}
