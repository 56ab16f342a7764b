/*
 * Runs as a started, unbound service that moves itself into the foreground on every start command
 * and leaves the foreground, removing its notification, when it is destroyed. On API 26 and up it
 * first registers a high-importance channel and posts a notification that carries only that
 * channel id. On older versions it posts an empty Notification.
 */
package com.torvirel.ui.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class MyMediaPlaybackService  extends Service {
    NotificationCompat.Builder _notificationBuilder;
    NotificationManager _notificationManager;
    private String TAG = "MyMediaPlaybackService";

    String CHANNEL_ONE_ID = "CHANNEL_MEDIA_ID";
    String CHANNEL_ONE_NAME = "CHANNEL_MEDIA_ID";
    int NOTIFICATION_ID = 1025;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        createNotification();
        // The foreground call has already been made by this point, so the service is in the
        // foreground before it returns the default result from Service.
        return super.onStartCommand(intent, flags, startId);
    }


    private void createNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "createNotification >=26 ");
            // The same string serves as both the channel id and its visible name. Registering it
            // again on later start commands reuses the existing id rather than adding a second
            // channel.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            Notification notification = new Notification.Builder(this)
                    .setChannelId(CHANNEL_ONE_ID)
                    .build();
            // startForeground needs a non-zero notification id.
            startForeground(NOTIFICATION_ID, notification);
        }
        else {
            Log.d(TAG, "createNotification < 26 ");
            startForeground(NOTIFICATION_ID, new Notification());
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // 删除通知
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started, not bound.
        return null;
    }
}
