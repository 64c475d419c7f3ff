/*
 * Returns the country of the first locale in the resource configuration, which may be an empty
 * string.
 */
package app.theme.sdk.core.locale;

import android.content.Context;

public class LocaleUtils {

    public static String getCountryCode(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }
}
