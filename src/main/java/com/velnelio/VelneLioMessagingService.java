/*
 * Handles Firebase pushes and token refreshes for the app. onMessageReceived builds a notification
 * from the data payload's title and body; tapping it opens the main activity with the query
 * string, push id and a GMT receipt time as extras. onNewToken saves the token in the "saved"
 * preferences and posts it, with any stored UserId, to the same deviceTokens endpoint the activity
 * uses, on the activity's shared Volley queue.
 */
package com.velnelio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VelneLioMessagingService extends FirebaseMessagingService {
    /**
     * One fixed id, together with cancelAll, keeps a single notification showing; each push
     * replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 10101;
    private static final String NOTIFICATION_QUERY_STRING = "queryString";
    private static final String NOTIFICATION_PUSH_ID = "pushId";
    /** From Android 8 a notification is only posted on a channel the app has created. */
    private static final String NOTIFICATION_CHANNEL_ID = "pushes";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("onMessageReceived", "onMessageReceived");

        // Title and text come from the data map; a missing key gives a null title or text.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(remoteMessage.getData().get("title"))
                .setContentText(remoteMessage.getData().get("body"))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        Intent intent = new Intent(getApplicationContext(), VelneLioMainActivity.class);
        // The extra keys match the constants VelneLioMainActivity reads. The push date is the
        // receipt time in GMT, sent later with the statistics POST.
        intent.putExtra(NOTIFICATION_QUERY_STRING, remoteMessage.getData().get(NOTIFICATION_QUERY_STRING));

        SimpleDateFormat sdfTimezoneGMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdfTimezoneGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        String pushDate = sdfTimezoneGMT.format(new Date());

        remoteMessage.getData().put(VelneLioMainActivity.PUSH_DATE, pushDate);
        intent.putExtra(NOTIFICATION_PUSH_ID, remoteMessage.getData().get(NOTIFICATION_PUSH_ID));
        intent.putExtra(VelneLioMainActivity.PUSH_DATE, pushDate);

        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so a tap opens the latest push's query string. From Android 12 a mutability
            // flag must be given.
            pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(pi);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not recreate it, so calling this on
            // every push keeps the channel ready before notify.
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        notificationManager.cancelAll(); // Se borran todas las notificaciones mostradas antes de mostrar la nueva.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        Log.d("onNewToken", refreshedToken);
        SharedPreferences cache = getApplicationContext().getSharedPreferences("saved" , Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = cache.edit();
        edit.putString("pushId", refreshedToken);
        edit.putString("Token", refreshedToken);
        // commit writes before going on, unlike the activity's apply; this method runs off the
        // main thread.
        edit.commit();

        String appPackage = getApplication().getPackageName();
        String businessCustomSlug = getResources().getString(R.string.alias);

        String regIdServerUrl = getResources().getString(R.string.base_url) + "notifications-api/v1/deviceTokens?serviceId=2&token=" + refreshedToken + "&appId=" + appPackage + "&businessCustomSlug=" + businessCustomSlug;
        Log.d("onNewToken url:", regIdServerUrl);

        // UserId comes from the page via the activity; an empty value leaves out the userId
        // parameter, as in the activity.
        String userId = cache.getString("UserId", "");
        if (!userId.equals("")) {
            regIdServerUrl = regIdServerUrl + "&userId=" + userId;
            Log.d("onNewToken url:", regIdServerUrl);
        }

        StringRequest requestPost = new StringRequest(Request.Method.POST, regIdServerUrl, new Response.Listener<String>() {
            public void onResponse(String response) {
                // No es necesario realizar ninguna acción aquí.
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // No es necesario realizar ninguna acción aquí.
            }
        });
        // Response and error are ignored; the request goes on the queue the activity also uses.
        VelneLioMainActivity.getRequestQueue(this).add(requestPost);
    }

}
