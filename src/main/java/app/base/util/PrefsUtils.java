/*
 * Gives the app's single private preferences file, which the resolver and the notification
 * services share.
 */
package app.base.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE);
    }
}
