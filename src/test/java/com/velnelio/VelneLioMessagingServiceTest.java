/*
 * Robolectric tests of VelneLioMessagingService: an incoming data message becomes the single shown
 * notification with a tap intent for the main activity, and a new token is stored and sent to a
 * local NotificationsApi with the stored user id.
 */
package com.velnelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.velnelio.stubs.Host;
import com.velnelio.stubs.NotificationsApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VelneLioMessagingServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test, so each test gets a freshly created service.
     */
    private final VelneLioMessagingService service = Robolectric.buildService(VelneLioMessagingService.class).create().get();

    @Test
    public void dataMessageBecomesTheOnlyNotificationAndOpensTheActivity() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification already posted and the first message's notification must both be gone
        // at the end, so each message replaces every earlier notification.
        notifications.notify(1, new NotificationCompat.Builder(app, "earlier").setSmallIcon(R.drawable.ic_stat_notify).build());
        service.onMessageReceived(new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("title", "Antes").addData("queryString", "promo=4").addData("pushId", "p-0").build());
        service.onMessageReceived(new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("title", "Hola").addData("body", "Hay novedades")
                .addData("queryString", "promo=5").addData("pushId", "p-1").build());

        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hola", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hay novedades", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_stat_notify, notification.getSmallIcon().getResId());
        assertEquals(NotificationCompat.PRIORITY_HIGH, notification.priority);
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));

        // The tap intent carries the message's queryString and pushId, plus a pushDate from the
        // service. The pushDate has the "yyyy-MM-dd HH:mm:ss.SSS" shape that the activity posts as
        // an open.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(VelneLioMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("promo=5", tap.getStringExtra("queryString"));
        assertEquals("p-1", tap.getStringExtra("pushId"));
        assertTrue(tap.getStringExtra("pushDate").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
    }

    @Test
    public void newTokenIsStoredAndRegisteredWithTheStoredUserId() throws Exception {
        // The backend listens on base_url's port, and the finally block stops it so the port is
        // free for other tests.
        NotificationsApi backend = new NotificationsApi(Uri.parse(app.getString(R.string.base_url)).getPort());
        try {
            SharedPreferences saved = app.getSharedPreferences("saved", Context.MODE_PRIVATE);
            // The user id is stored before the token arrives, so the registration sent for the new
            // token already carries "7".
            saved.edit().putString("UserId", "7").commit();
            service.onNewToken("token-12");
            assertEquals("token-12", saved.getString("Token", null));
            assertEquals("token-12", saved.getString("pushId", null));

            // Registration finishes on another thread, so the main looper is run until the backend
            // has recorded the token.
            assertTrue(Host.runUntil(() -> backend.devices().containsKey("token-12")));
            Map<String, String> device = backend.devices().get("token-12");
            assertEquals("7", device.get("userId"));
            assertEquals("com.velnelio", device.get("appId"));
            assertEquals("velnelio", device.get("businessCustomSlug"));
        } finally {
            backend.stop();
        }
    }
}
