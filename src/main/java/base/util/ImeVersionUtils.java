/*
 * Both version getters go through getPackageInfo, which turns NameNotFoundException into null, so
 * an absent package never throws here.
 */
package base.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Versions of an installed package; 0 and "" when it is not installed.
 */
public class ImeVersionUtils {

    public static int getVersionCode(Context context, String pkg) {
        PackageInfo info = getPackageInfo(context, pkg);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context, String pkg) {
        PackageInfo info = getPackageInfo(context, pkg);
        // A package can have no version name, and that also yields the empty string.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static PackageInfo getPackageInfo(Context context, String pkg) {
        try {
            // Flags 0 asks for the basic package info only, which already holds the version
            // fields.
            return context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
