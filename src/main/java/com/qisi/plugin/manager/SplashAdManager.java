package com.qisi.plugin.manager;

import com.ikeyboard.theme.red.moon.samurai.R;

/**
 * State of this process's splash ad, and the unit ids of the ad slots.
 */
public class SplashAdManager {

    public enum LoadState { LOADED, FAILED, SHOWED }

    /**
     * Null until a load sets it, so isAdReady() is false until then. It lasts for the process.
     */
    public static LoadState loadState;

    // Unit id per AdSlot ordinal.
    private static final int[] SLOT_UNIT_IDS = {R.string.admob_native_id_theme_apply};

    /**
     * Unit ids are read through App.getContext(), which must already be set.
     */
    private static final SplashAdManager instance = new SplashAdManager();

    public static SplashAdManager getInstance() {
        return instance;
    }

    public String getAdUnitId(int slot) {
        // slot is an AdSlot ordinal. One past the array's end throws
        // ArrayIndexOutOfBoundsException.
        return App.getContext().getString(SLOT_UNIT_IDS[slot]);
    }

    public boolean isAdReady() {
        return loadState == LoadState.LOADED;
    }

    /**
     * Splash ads have no remote switch in this app.
     */
    public boolean isEnabled() {
        return true;
    }
}
