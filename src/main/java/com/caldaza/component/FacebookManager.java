/*
 * Keeps one pending login callback. login stores it and starts the sign-in. onActivityResult takes
 * it, clears it, and reports either success with the token's granted and declined permissions or a
 * cancel.
 */
package com.caldaza.component;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.Arrays;
import java.util.Set;

/**
 * Facebook login: login opens the sign-in screen on the given activity (request code 64206),
 * whose result comes back through onActivityResult to the waiting callback; the results of
 * Facebook's other screens leave it waiting.
 */
public class FacebookManager {

    private static FacebookManager INSTANCE;
    private LoginCallback callback;

    private FacebookManager() {
    }

    public static FacebookManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FacebookManager();
        }
        return INSTANCE;
    }

    public void login(Activity activity, LoginCallback callback) {
        // Stored before starting so the result can find it; a second login before a result
        // replaces the first callback, which is then never called.
        this.callback = callback;
        try {
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
        } catch (Exception e) {
            this.callback = null;
            // The field is cleared first, so a later result cannot report to this callback a
            // second time.
            callback.onError(e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE) {
            return;
        }
        LoginCallback callback = this.callback;
        // Cleared before reporting, so one result delivers at most once.
        this.callback = null;
        if (callback == null) {
            return;
        }
        AccessToken token = LoginManager.getInstance().onActivityResult(resultCode, data);
        // A null token is reported as a cancel.
        if (token == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(token, token.getPermissions(), token.getDeclinedPermissions());
        }
    }

    public interface LoginCallback {
        void onSuccess(AccessToken accessToken, Set<String> grantedPermissions, Set<String> declinedPermissions);

        void onCancel();

        void onError(Throwable e);
    }
}
