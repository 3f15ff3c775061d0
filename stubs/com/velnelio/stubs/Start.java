/*
 * The start: launches the app under Robolectric, its host here, as Android would. It resolves the
 * launcher activity from the manifest, starts it with the notifications-api stand-in listening,
 * waits for the push token and prints the URL that the WebView loaded and what the backend
 * recorded. Run it with: mvn -q test -Dtest=Start
 */
package com.velnelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.velnelio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {

        Context app = RuntimeEnvironment.getApplication();
        NotificationsApi backend = new NotificationsApi(Uri.parse(app.getString(R.string.base_url)).getPort());
        try {
            Host.startApp();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            WebView webView = activity.findViewById(R.id.webView1);
            Host.runUntil(() -> shadowOf(webView).getLastLoadedUrl() != null && !backend.opens().isEmpty());
            System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("Backend devices: " + backend.devices());
            for (String[] open : backend.opens()) {
                System.out.println("Backend open: token=" + open[0] + " date=" + open[1]);
            }
        } finally {
            backend.stop();
        }
    }
}
