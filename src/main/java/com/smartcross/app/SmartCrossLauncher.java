package com.smartcross.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.smartcross.app.model.PushMsgContentSmartCrossList;

/**
 * Opens the promoted app's store page, with the referrer that the install is credited to.
 */
public class SmartCrossLauncher {

    public static void launch(Context context, PushMsgContentSmartCrossList msg, String referrer) {
        // appendQueryParameter encodes values, so "utm_source=a&x=b" stays one referrer parameter.
        Uri uri = Uri.parse("market://details").buildUpon()
                .appendQueryParameter("id", msg.getPkg_name())
                .appendQueryParameter("referrer", referrer)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Needed for a non-activity context. Without a store app, startActivity throws
        // ActivityNotFoundException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
