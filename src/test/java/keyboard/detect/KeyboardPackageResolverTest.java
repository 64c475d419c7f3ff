/*
 * Checks which keyboard package the resolver picks, and with what state, as more keyboards are
 * installed and the download list is replaced. resolved reads both back as "package state".
 */
package keyboard.detect;

import static org.junit.Assert.assertEquals;

import keyboard.detect.entity.types.KeyboardTypes;

import com.qisi.plugin.AppLauncher;
import com.qisi.plugin.AppTestBase;

import org.junit.Test;

import java.util.Arrays;

public class KeyboardPackageResolverTest extends AppTestBase {

    private String resolved() {
        KeyboardPackageResolver.Result result = KeyboardPackageResolver.getInstance().resolve(phone.app);
        return result.getPackageName() + " " + result.getState();
    }

    @Test
    public void picksFirstInstalledOfTheOrderElseFirstOfTheOrder() {
        // With nothing installed, the first package of the order comes back with state 1. Once any
        // listed package is installed, the first installed one in the order wins, with state 0.
        assertEquals(KeyboardTypes.KIKA_PACKAGE_PRIMARY + " 1", resolved());
        AppLauncher.installKeyboard(KeyboardTypes.IKEY_PACKAGE, 500);
        assertEquals(KeyboardTypes.IKEY_PACKAGE + " 0", resolved());
        AppLauncher.installKeyboard(KeyboardTypes.KIKA_PACKAGE_SECONDARY, 1300);
        assertEquals(KeyboardTypes.KIKA_PACKAGE_SECONDARY + " 0", resolved());

        // A download list replaces the order. Its first installed entry wins, and when none of its
        // entries is installed, its first entry comes back with state 1.
        KeyboardPackageResolver.getInstance().updateDownloadList(phone.app, Arrays.asList("com.example.other", KeyboardTypes.IKEY_PACKAGE));
        assertEquals(KeyboardTypes.IKEY_PACKAGE + " 0", resolved());
        KeyboardPackageResolver.getInstance().updateDownloadList(phone.app, Arrays.asList("com.example.other"));
        assertEquals("com.example.other 1", resolved());
    }
}
