/*
 * Stand-in for the Firebase Installations server: a Robolectric shadow of
 * FirebaseInstallationServiceClient that registers installations and issues their auth tokens
 * here, so that no run or test reaches Google's servers.
 */
package com.velnelio.stubs;

import com.google.firebase.installations.remote.FirebaseInstallationServiceClient;
import com.google.firebase.installations.remote.InstallationResponse;
import com.google.firebase.installations.remote.TokenResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

@Implements(FirebaseInstallationServiceClient.class)
public class ShadowFirebaseInstallationServiceClient {
    private static final long TOKEN_LIFETIME_SECONDS = TimeUnit.DAYS.toSeconds(7);

    /**
     * The real client sends these arguments to the Firebase Installations server and can get back
     * an error code, but this stub ignores apiKey, appId and iidToken and always answers OK.
     */
    @Implementation
    protected InstallationResponse createFirebaseInstallation(String apiKey, String fid, String projectID, String appId, String iidToken) {
        return InstallationResponse.builder()
                .setUri("projects/" + projectID + "/installations/" + fid)
                .setFid(fid)
                .setRefreshToken(UUID.randomUUID().toString())
                .setAuthToken(newAuthToken())
                .setResponseCode(InstallationResponse.ResponseCode.OK)
                .build();
    }

    @Implementation
    protected TokenResult generateAuthToken(String apiKey, String fid, String projectID, String refreshToken) {
        return newAuthToken();
    }

    private static TokenResult newAuthToken() {
        return TokenResult.builder()
                .setToken(UUID.randomUUID().toString())
                .setTokenExpirationTimestamp(TOKEN_LIFETIME_SECONDS)
                .setResponseCode(TokenResult.ResponseCode.OK)
                .build();
    }
}
