/*
 * Sends the push token to the platform through RegisterTokenAndTask, but only while a user is
 * logged in. onTokenRefresh handles new tokens from Firebase. sendRegistrationToServer is public,
 * so other code can register a token directly. An empty token is ignored.
 */
package com.caldaza.notification;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.caldaza.api.RegisterTokenAndTask;
import com.caldaza.component.GameConfigManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Registers the push token on the platform for the logged-in user: after login, and again when
 * the token changes.
 */
public class MobFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MobFirebaseIIDService";
    private static MobFirebaseInstanceIDService INSTANCE;

    public static MobFirebaseInstanceIDService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MobFirebaseInstanceIDService();
        }
        return INSTANCE;
    }

    @Override
    public void onTokenRefresh() {
        // An empty access token means no one is logged in, so a refreshed token is not sent from
        // here.
        if (!TextUtils.isEmpty(GameConfigManager.getInstance().getAccessToken())) {
            sendRegistrationToServer(this, FirebaseInstanceId.getInstance().getToken());
        }
    }

    public void sendRegistrationToServer(Context context, String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        Log.i(TAG, "sendRegistrationToServer");
        // The request runs as an async task, and its result is not checked here.
        new RegisterTokenAndTask(token).execute();
    }
}
