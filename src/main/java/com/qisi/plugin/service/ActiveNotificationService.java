/*
 * Keeps the activation notification in step with a stored flag. setActivated writes the flag and
 * calls update, which starts this service; onStartCommand reads the flag, cancels the notification
 * when it is set and posts it otherwise, and then stops. KeyboardInstallNotificationService also
 * uses post, with its own id and text.
 */
package com.qisi.plugin.service;

import app.base.util.PrefsUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.ikeyboard.theme.red.moon.samurai.R;
import com.qisi.plugin.activity.SplashActivity;
import com.qisi.plugin.manager.App;

/**
 * Shows the "activate the theme" notification until the theme has been activated.
 */
public class ActiveNotificationService extends Service {

    static final String CHANNEL_ID = "theme";
    private static final int NOTIFICATION_ID = 1;
    private static final String KEY_ACTIVATED = "theme_activated";

    public static void setActivated(boolean activated) {
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the service started next reads the new value.
        PrefsUtils.getPreferences(App.getContext()).edit().putBoolean(KEY_ACTIVATED, activated).apply();
        update();
    }

    public static void update() {
        App.getContext().startService(new Intent(App.getContext(), ActiveNotificationService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (PrefsUtils.getPreferences(this).getBoolean(KEY_ACTIVATED, false)) {
            // Cancels by the same id that post used, so the install reminder, posted under id 2,
            // stays.
            getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        } else {
            post(this, NOTIFICATION_ID, R.string.notification_activate);
        }
        // stopSelf with startId stops the service only if no newer start has arrived, so a quick
        // second update still gets handled.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Posts a notification that opens the app.
     */
    static void post(Context context, int id, int textRes) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification.Builder builder;
        // Android O and later need a channel. Creating it again with the same id leaves the
        // existing channel in place, so it is safe to call on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent open = new Intent(context, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notification id doubles as the PendingIntent request code, so the activation and
        // install notifications get separate pending intents.
        builder.setSmallIcon(R.drawable.ic_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(textRes))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE));
        manager.notify(id, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
