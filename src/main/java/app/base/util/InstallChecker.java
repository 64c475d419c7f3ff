/*
 * Counts a package as installed whenever the package manager returns info for it.
 */
package app.base.util;

import base.util.ImeVersionUtils;

import android.content.Context;

public class InstallChecker {

    public static boolean isKeyboardInstalled(Context context, String pkg) {
        return ImeVersionUtils.getPackageInfo(context, pkg) != null;
    }
}
