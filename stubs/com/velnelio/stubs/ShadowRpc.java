/*
 * Stand-in for Google Play services' side of the push token request: a Robolectric shadow of
 * com.google.android.gms.cloudmessaging.Rpc, which on a phone hands the request to Play services.
 * Here each request is answered with a fresh random token, as the service would issue.
 */
package com.velnelio.stubs;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cloudmessaging.Rpc;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(Rpc.class)
public class ShadowRpc {

    @Implementation
    protected void __constructor__(Context context) {
        // No Play services to bind to.
    }

    @Implementation
    protected Task<Bundle> send(Bundle request) {
        Bundle reply = new Bundle();
        reply.putString("registration_id", UUID.randomUUID() + ":" + UUID.randomUUID().toString().replace("-", ""));
        return Tasks.forResult(reply);
    }

    @Implementation
    protected Task<Void> setRetainProxiedNotifications(boolean retain) {
        return Tasks.forResult(null);
    }
}
