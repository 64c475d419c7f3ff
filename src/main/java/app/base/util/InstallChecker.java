package app.base.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class InstallChecker {

    public static boolean isKeyboardInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
