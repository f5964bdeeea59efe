/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. Notification payloads become a
 * system notification. Data payloads are routed by "msgtype": "simple_noti" shows a toast,
 * "custom" parses nested JSON for onGenieCustomRequest, and anything else becomes a notification
 * built from URL-decoded title and text. Token updates and custom "rsync" or "voice_noti" requests
 * reach a backend service through a one-shot bind: bind, make a single runBackendAppFun call on
 * the ICruzplusService proxy in onServiceConnected, then unbind.
 */
package com.miletec.monstergauge.serv;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.monstergauge.R;
import com.miletec.monstergauge.utils.AppHelper;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONObject;

public class SmartFirebaseMessagingService extends FirebaseMessagingService {

	private static final boolean trace = false;
	private final String TAG = getClass().getSimpleName(); 

	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		Log.e(TAG, "remote message " + remoteMessage);
		
		
		// A message may carry both a notification and data, and in that case both branches run.
		if(remoteMessage.getNotification() != null) {			
			// 알림 메시지로 취급
			sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
		}
		
		if(remoteMessage.getData().size() > 0){			
			// 데이터 메시지로 취급
			routeDataNotification(remoteMessage.getData());
		}
	}

	@Override
	public void onNewToken(final String token) {
		super.onNewToken(token);
		
		// BIND_AUTO_CREATE starts the service if needed. The connection unbinds itself right after
		// the single call, and a RemoteException is caught first, so the unbind still happens.
		Intent serviceIntent = new Intent("com.miletec.monstergauge.serv.IMonsterGaugeService");
		bindService(MonsterGaugeAppSupporter.findExplicitServiceIntent(this, serviceIntent, "com.miletec.monstergauge"), new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				ICruzplusService cruzplusService = ICruzplusService.Stub.asInterface(service);
				try {
					MonsterGaugeAppSupporter.runBackendAppFun(cruzplusService, "update_push_token", 0, token,  null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				unbindService(this);
			}
		}, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
	}
	

	
	private void routeDataNotification(Map<String, String> dataMap) {
		JSONObject jobj = new JSONObject(dataMap);
		String msgtype = jobj.optString("msgtype");
		// optString returns an empty string for a missing key, so a message without msgtype falls
		// through to the final notification branch.
		if(msgtype == null) return;

		if(msgtype.equals("simple_noti")) {
			String text = "bad encoding text";
			try{
				// The text arrives URL-encoded, so "Hello%20World" is shown as "Hello World"; if
				// decoding fails, the placeholder text is kept.
				text = URLDecoder.decode(jobj.optString("text", ""), "UTF-8");
			} catch(UnsupportedEncodingException e) {
			}	
			// Messages arrive on a worker thread without a Looper; a toast needs the main one.
			final String toastText = text;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SmartFirebaseMessagingService.this, toastText, Toast.LENGTH_LONG).show();
				}
			});

		} else if(msgtype.equals("custom")) {
			try {
				// params holds JSON as a string; a parse failure is caught here and nothing is
				// forwarded.
				String params = jobj.optString("params", null);
				if(params != null) {
					onGenieCustomRequest(new JSONObject(params));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			// A decoding failure replaces both fields with the placeholder text, so the title is
			// never left half-decoded.
			String title = "", text = "bad encoding text";
			try {
				title = URLDecoder.decode(jobj.optString("title", ""), "UTF-8");
				text = URLDecoder.decode(jobj.optString("text", ""), "UTF-8");
			} catch(UnsupportedEncodingException e) {
				title = "bad encoding text";
				text = "bad encoding text";
			}
			sendNotification(title, text);
		}

	}
	
	/**
	 * Each notification uses the same ID, so a new push replaces the previous one if it is still
	 * shown.
	 */
	private static int NOTI_ID = 201;
	private void sendNotification(String title, String body){
		
		Intent mainActivityIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// FLAG_ONE_SHOT lets the tap intent fire only once; the flags above bring the app's
		// existing task to the front instead of stacking a new launch activity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, mainActivityIntent, PendingIntent.FLAG_ONE_SHOT);
		
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "monstergauge")
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel ID must match the one passed to the builder, or notifications posted on
            // Oreo and later have no channel to use.
            NotificationChannel channel = new NotificationChannel("monstergauge",
                    "monstergauge",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(NOTI_ID, notificationBuilder.build());
	}
	

	
	/**
	 * Only "type" values "rsync" and "voice_noti" are acted on; any other type is ignored. The
	 * service in the other package is preferred when that package is installed, and nothing
	 * happens if no explicit service intent is found.
	 */
	public void onGenieCustomRequest(final JSONObject jobj) {
		if(jobj == null){
			return;
		}
		final String msgtype = jobj.optString("type", "");
		if(msgtype.equals("rsync") || msgtype.equals("voice_noti")) {
			Intent findService = null;
			if(AppHelper.isPackageInstalled(this, "com.miletec.carcloud")){
				findService = MonsterGaugeAppSupporter.findExplicitServiceIntent(this, new Intent("com.miletec.cruzplus.serv.ICruzplusService"), "com.miletec.carcloud");
			} else {
				findService = MonsterGaugeAppSupporter.findExplicitServiceIntent(this, new Intent("com.miletec.monstergauge.serv.IMonsterGaugeService"), "com.miletec.monstergauge");
			}
			
			if(findService != null){
				bindService(findService, new ServiceConnection() {
					@Override
					public void onServiceDisconnected(ComponentName name) {
					}
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						ICruzplusService cruzplusService = ICruzplusService.Stub.asInterface(service);
						try {
							if(msgtype.equals("rsync")) {
								// For rsync the "cmd" string and the params object are forwarded;
								// voice_noti sends an empty command with the params.
								MonsterGaugeAppSupporter.runBackendAppFun(cruzplusService, "rsync", 0, jobj.optString("cmd", ""), jobj.optJSONObject("params"));
							} else if(msgtype.equals("voice_noti")) {
								MonsterGaugeAppSupporter.runBackendAppFun(cruzplusService, "voice_noti", 0, "", jobj.optJSONObject("params"));
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						unbindService(this);
					}
				}, Context.BIND_AUTO_CREATE);
			}
			
		}
	}

}
