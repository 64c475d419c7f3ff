/*
 * Sets a view's background from a drawable resource looked up through the fragment's resources, so
 * the fragment has to be attached when this runs.
 */
package app.base.util;

import android.support.v4.app.Fragment;
import android.view.View;

public class ViewBackgroundHelper {

    public static void setBackground(Fragment fragment, int drawableRes, View view) {
        view.setBackground(fragment.getResources().getDrawable(drawableRes));
    }
}
