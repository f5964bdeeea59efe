/*
 * Runs a started, unbindable service that tries, on every start command, to move itself into the
 * foreground with an ongoing, minimum-importance notification on the "carcloudService1" channel.
 * On API 26 and above it first scans the active notifications and returns if one on that channel
 * is already shown. Otherwise it creates the channel and calls startForeground. Below API 26
 * nothing is posted.
 */
package com.miletec.monstergauge.serv;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.miletec.monstergauge.R;

public class MGTestServiceTask extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can't bind; the service only runs through start commands.
        return null;
    }

    /**
     * A fixed id means repeated startForeground calls replace the same notification instead of
     * adding new ones.
     */
    private static int NOTI_ID_SERVICE = 2562;
    private void _startForegroundWithNoti(String contentTitle, String contentText) {

        NotificationCompat.Builder noti = new NotificationCompat.Builder(this, "carcloudService1")
                .setSmallIcon(R.drawable.ic_notification_sync)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(false)
                .setOngoing(true);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= 26) {
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

            // already running in the foreground with this channel
            for(int i=0; i<notifications.length; i++) {
                // Matches the channel id given to the builder above, so a second start command
                // leaves the existing notification alone.
                if(notifications[i].getNotification().getChannelId().equals("carcloudService1")) {
                    return;
                }
            }

            {
                String channelName = "carcloudService1";
                String description = "carcloudService1";
                int importance = NotificationManager.IMPORTANCE_MIN;
                NotificationChannel channel = new NotificationChannel(channelName, description, importance);
                channel.setShowBadge(false);

                // Register the channel with the system. You can't change the importance
                // or other notification behaviors after this.
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);

                startForeground(NOTI_ID_SERVICE, noti.build());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        _startForegroundWithNoti("Acarcloud", "ACarcloud");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

}
