package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's client; the Google server that issues tokens and sends
 * messages can't be reached here. The token is made on the device once per install and kept; when
 * it is made, the app's messaging service is started to hear of it, as the real client does.
 */
public class FirebaseMessaging {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String EXTRA_NEW_TOKEN = "new_token";

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        Context context = FirebaseApp.context();
        SharedPreferences prefs = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token;
        synchronized (this) {
            token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).commit();
                Intent event = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
                for (ResolveInfo service : context.getPackageManager().queryIntentServices(event, 0)) {
                    context.startService(new Intent(event).setClassName(context, service.serviceInfo.name)
                            .putExtra(EXTRA_NEW_TOKEN, token));
                }
            }
        }
        return Tasks.forResult(token);
    }
}
