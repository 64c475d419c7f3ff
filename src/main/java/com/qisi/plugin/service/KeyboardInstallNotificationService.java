/*
 * scheduleReminder sets a one-shot alarm an hour ahead that starts this service. onStartCommand
 * checks installation again through the resolver, posts the install notification through
 * ActiveNotificationService.post only when no supported keyboard is installed, and then stops.
 */
package com.qisi.plugin.service;

import keyboard.detect.KeyboardPackageResolver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ikeyboard.theme.red.moon.samurai.R;
import com.qisi.plugin.manager.App;

/**
 * Reminds the user to install the keyboard: an alarm starts this service later, and it shows the
 * notification if no supported keyboard is installed by then.
 */
public class KeyboardInstallNotificationService extends Service {

    private static final int NOTIFICATION_ID = 2;

    public static void scheduleReminder() {
        Context context = App.getContext();
        // The same request code and intent are used each time with FLAG_UPDATE_CURRENT, so a
        // repeated call replaces the pending alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                new Intent(context, KeyboardInstallNotificationService.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm does not wake the device; it fires at the next wake after the hour has
        // passed.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The check runs when the alarm fires, not when it was scheduled, so a keyboard installed
        // in the meantime suppresses the reminder.
        if (KeyboardPackageResolver.getInstance().resolve(this).getState() == KeyboardPackageResolver.STATE_NOT_INSTALLED) {
            ActiveNotificationService.post(this, NOTIFICATION_ID, R.string.notification_install);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
