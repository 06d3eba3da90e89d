/*
 * onStartCommand dispatches on the intent's action to one of two protected steps that subclasses
 * can override. startForegroundService reads the title, message and activity class name from the
 * extras and creates the channel on Android O and later. It then builds an ongoing notification
 * whose tap opens that activity, and promotes the service with it. stopForegroundService removes
 * that notification and ends the service.
 */
package com.syretor.amy.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.syretor.amy.R;

/**
 * Service that runs in the foreground while started with ACTION_START_FOREGROUND_SERVICE, showing
 * a notification that opens the activity that started it, until ACTION_STOP_FOREGROUND_SERVICE.
 */
public abstract class ForegroundService extends Service {
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
    public static final String ACTIVITY_CLASSNAME = "ACTIVITY_CLASSNAME";
    public static final String FOREGROUND_CHANNEL_ID = "Foreground_channel_id";
    /**
     * One fixed id, so a second start replaces the same notification instead of adding another.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with any other action, leaves the service as it is.
        if (intent != null) {
            if (ACTION_START_FOREGROUND_SERVICE.equals(intent.getAction())) {
                startForegroundService(intent.getExtras());
            } else if (ACTION_STOP_FOREGROUND_SERVICE.equals(intent.getAction())) {
                stopForegroundService();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return START_NOT_STICKY;
    }

    protected void startForegroundService(Bundle bundle) {
        // All three values come from the start intent's extras, so the caller must put them there.
        String title = bundle.getString(NOTIFICATION_TITLE);
        Intent activityIntent = new Intent().setClassName(this, bundle.getString(ACTIVITY_CLASSNAME));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification channels exist only from Android O; before it, NotificationCompat ignores
        // the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The title also names the channel shown in the app's notification settings; creating
            // it again with the same id on a later start adds no second channel.
            createNotificationChannel(FOREGROUND_CHANNEL_ID, title, true);
        }
        Notification notification = new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_bell)
                .setContentTitle(title)
                .setContentText(bundle.getString(NOTIFICATION_MESSAGE))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
        startForeground(FOREGROUND_NOTIFICATION_ID, notification);
    }

    protected void stopForegroundService() {
        // true also removes the notification.
        stopForeground(true);
        // Leaving the foreground alone would keep the service running; stopSelf ends it.
        stopSelf();
    }

    /**
     * A low importance channel shows its notifications without sound.
     */
    protected void createNotificationChannel(String channelId, String channelName, boolean lowImportance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                lowImportance ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }
}
