/*
 * Stand-in for what Android itself does for the app and Robolectric leaves out: it creates the
 * manifest's FirebaseInitProvider when the app starts, binds the manifest's MESSAGING_EVENT service
 * when the SDK hands it an event (such as a new token), and lets the main looper run while the app
 * waits for background work, such as its push token.
 */
package com.velnelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

public final class Host {
    private static final long WAIT_MILLIS = 10_000;

    private Host() {
    }

    /**
     * Starts Firebase as the manifest's provider does when the app's process starts, and lets the
     * SDK bind the app's messaging service.
     */
    public static void startApp() throws ClassNotFoundException {
        // Each Robolectric run is a new process with a new Application.
        FirebaseApp.clearInstancesForTest();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");

        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ServiceInfo info = app.getPackageManager().resolveService(event, 0).serviceInfo;
        Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), event).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                event, new ComponentName(info.packageName, info.name), service.onBind(event));
    }

    /** Runs the main looper until the condition holds; false if it doesn't within ten seconds. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
