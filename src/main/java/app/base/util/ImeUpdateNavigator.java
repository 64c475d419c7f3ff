package app.base.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a keyboard's store page, where it can be installed or updated.
 */
public class ImeUpdateNavigator {

    public static void navigate(String pkg, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        // Needed when context is not an Activity; starting an activity from such a context
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
