/*
 * Tests two ad-loading rules against the simulated network. AdNetwork.unfilled names the units
 * that will answer with no fill, then a loader or the preloader is started and the fake clock in
 * phone is advanced to see what has been reported at set moments. The splash tests collect
 * listener callbacks in a shared list, while the preloader test reads ad ids back through
 * takeAdId.
 */
package app.ad.preload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import adnetwork.AdNetwork;

import com.qisi.plugin.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** TimedAdLoader's priority and ThemeAdPreloader's single retry. */
public class AdLoadingRulesTest extends AppTestBase {

    /**
     * Filled by the listener in call order, with the ad id on success or the word failed on
     * failure. JUnit builds a new instance for each test, so each test starts with it empty.
     */
    private final List<String> reported = new ArrayList<>();

    private TimedAdLoader splashLoader() {
        TimedAdLoader loader = new TimedAdLoader("splash");
        loader.setListener(new TimedAdLoader.LoadListener() {
            @Override
            public void onLoaded(String adId) {
                reported.add(adId);
            }

            @Override
            public void onFailed() {
                reported.add("failed");
            }
        });
        return loader;
    }

    @Test
    public void splashLoaderWaitsForTheTopTwoSlotsThenTakesTheBestFill() {
        // Units answer in slot order, 300 ms apart.
        AdNetwork.unfilled.addAll(Arrays.asList("splash-high", "splash-banner-1", "splash-medium"));
        splashLoader().startLoading();
        // The first three units are unfilled, so splash-banner-2 is the first unit that fills. The
        // empty list at 950 ms and the single report by 1250 ms pin down when the loader makes its
        // choice.
        phone.advance(950);
        assertEquals(new ArrayList<String>(), reported);
        phone.advance(300);
        assertEquals(Arrays.asList("splash-banner-2"), reported);
    }

    @Test
    public void splashLoaderFailsOnceAllUnitsFellBack() {
        AdNetwork.unfilled.addAll(Arrays.asList("splash-high", "splash-banner-1", "splash-medium", "splash-banner-2", "splash-banner"));
        splashLoader().startLoading();
        // With all five units unfilled, nothing has been reported at 1400 ms and exactly one
        // failure has been reported by 1600 ms, not one failure for each unit.
        phone.advance(1400);
        assertEquals(new ArrayList<String>(), reported);
        phone.advance(200);
        assertEquals(Arrays.asList("failed"), reported);
    }

    @Test
    public void preloaderRetriesTheLastUnitOnceAfterThreeFailures() {
        AdNetwork.unfilled.addAll(Arrays.asList("apply-high", "apply-native-1", "apply-medium", "apply-native-2", "apply-native"));
        ThemeAdPreloader.getInstance().preloadAds();
        // The five fail by 1500 ms; the retry that the third failure queued is answered at 1800 ms.
        phone.advance(1600);
        // The five first requests have failed by now, so clearing the list lets only the queued
        // retry fill.
        AdNetwork.unfilled.clear();
        phone.advance(400);
        // Only the last unit, apply-native, was retried, so it is the id handed out. The null
        // after 3000 ms more shows that nothing else has been loaded since.
        assertEquals("apply-native", ThemeAdPreloader.getInstance().takeAdId());
        phone.advance(3000);
        assertNull(ThemeAdPreloader.getInstance().takeAdId());
    }
}
