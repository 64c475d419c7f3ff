/*
 * updateDownloadList stores the server's order as one comma-joined preference string. resolve
 * splits it back on each call, uses the built-in three-package order while nothing is stored, and
 * wraps its pick with an install state in an immutable Result.
 */
package keyboard.detect;

import app.base.util.InstallChecker;
import app.base.util.PrefsUtils;
import keyboard.detect.entity.types.KeyboardTypes;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Picks the keyboard this theme targets: the first installed package of the server's download
 * order, or, when none is installed, the first package of that order.
 */
public class KeyboardPackageResolver {

    public static final int STATE_INSTALLED = 0;
    public static final int STATE_NOT_INSTALLED = 1;

    private static final String KEY_DOWNLOAD_LIST = "keyboard_download_list";
    private static final List<String> DEFAULT_ORDER = Arrays.asList(KeyboardTypes.KIKA_PACKAGE_PRIMARY,
            KeyboardTypes.KIKA_PACKAGE_SECONDARY, KeyboardTypes.IKEY_PACKAGE);

    private static final KeyboardPackageResolver instance = new KeyboardPackageResolver();

    public static KeyboardPackageResolver getInstance() {
        return instance;
    }

    public static class Result {
        private final String packageName;
        private final int state;

        Result(String packageName, int state) {
            this.packageName = packageName;
            this.state = state;
        }

        public String getPackageName() {
            return packageName;
        }

        public int getState() {
            return state;
        }
    }

    public void updateDownloadList(Context context, List<String> downloadList) {
        // An empty list stores "", which resolve treats as nothing stored and replaces with the
        // default order.
        PrefsUtils.getPreferences(context).edit()
                .putString(KEY_DOWNLOAD_LIST, TextUtils.join(",", downloadList)).apply();
    }

    public Result resolve(Context context) {
        String stored = PrefsUtils.getPreferences(context).getString(KEY_DOWNLOAD_LIST, "");
        // For example, stored "a,b" gives the order [a, b]: with only b installed, resolve returns
        // b with STATE_INSTALLED, and with neither installed it returns a with
        // STATE_NOT_INSTALLED.
        List<String> order = TextUtils.isEmpty(stored) ? DEFAULT_ORDER : Arrays.asList(stored.split(","));
        for (String pkg : order) {
            // Each package is checked through the package manager on every call, and nothing is
            // cached between calls.
            if (InstallChecker.isKeyboardInstalled(context, pkg)) {
                return new Result(pkg, STATE_INSTALLED);
            }
        }
        // With none installed, returns the first entry of the order in use, whether that order
        // came from the server or from the default.
        return new Result(order.get(0), STATE_NOT_INSTALLED);
    }
}
