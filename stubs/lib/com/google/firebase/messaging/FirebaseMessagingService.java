package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's service base, whose Google server can't be reached here.
 * An intent started at it carries either a new token, or a message: its extras are the data,
 * except "notification.title" and "notification.body", which are the notification. As in Firebase,
 * onMessageReceived runs on a worker thread that has no Looper; the start waits for it.
 */
public class FirebaseMessagingService extends Service {

    static final String EXTRA_NOTIFICATION_TITLE = "notification.title";
    static final String EXTRA_NOTIFICATION_BODY = "notification.body";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null && extras.containsKey(FirebaseMessaging.EXTRA_NEW_TOKEN)) {
            onNewToken(extras.getString(FirebaseMessaging.EXTRA_NEW_TOKEN));
        } else if (extras != null) {
            Map<String, String> data = new HashMap<String, String>();
            for (String key : extras.keySet()) {
                if (!key.equals(EXTRA_NOTIFICATION_TITLE) && !key.equals(EXTRA_NOTIFICATION_BODY)) {
                    data.put(key, String.valueOf(extras.get(key)));
                }
            }
            RemoteMessage.Notification notification = null;
            if (extras.containsKey(EXTRA_NOTIFICATION_TITLE) || extras.containsKey(EXTRA_NOTIFICATION_BODY)) {
                notification = new RemoteMessage.Notification(extras.getString(EXTRA_NOTIFICATION_TITLE),
                        extras.getString(EXTRA_NOTIFICATION_BODY));
            }
            RemoteMessage message = new RemoteMessage(data, notification);
            Thread worker = new Thread(() -> onMessageReceived(message), "messaging worker");
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onDeletedMessages() {
    }
}
