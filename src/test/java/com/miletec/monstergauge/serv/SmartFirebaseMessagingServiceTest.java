/*
 * Checks what the Firebase messaging service does with a delivered message. A payload with
 * notification title and body posts a notification that opens ScrStartupActivity. A "simple_noti"
 * data message shows its URL-encoded text, decoded, as a toast.
 */
package com.miletec.monstergauge.serv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.miletec.monstergauge.ScrStartupActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmartFirebaseMessagingServiceTest {

    private static void deliver(Intent message) {
        Robolectric.buildService(SmartFirebaseMessagingService.class, message).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNotificationPayloadPostsANotificationThatOpensTheApp() {
        deliver(new Intent().putExtra("notification.title", "점검").putExtra("notification.body", "타이어를 확인하세요"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(201);
        assertEquals("점검", shadowOf(posted).getContentTitle().toString());
        // The tap target is read from the PendingIntent's saved intent, so the test checks which
        // activity it names without starting it.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(ScrStartupActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void aSimpleNotiShowsItsDecodedTextAsAToast() {
        // The text is percent-encoded with + for a space; the expected toast text shows that +
        // decoded to a space.
        deliver(new Intent().putExtra("msgtype", "simple_noti").putExtra("text", "%EC%95%88%EB%85%95+%ED%95%98%EC%84%B8%EC%9A%94"));

        assertEquals("안녕 하세요", ShadowToast.getTextOfLatestToast());
    }
}
