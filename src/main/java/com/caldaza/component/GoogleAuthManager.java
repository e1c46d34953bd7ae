/*
 * Keeps one pending sign-in callback. login stores it and starts Google's sign-in activity.
 * onActivityResult takes and clears it, then reports the account with its ID token or an error.
 */
package com.caldaza.component;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Google sign-in: login opens the sign-in screen on the given activity with request code 0, whose
 * result comes back through onActivityResult. Leaving the sign-in is an error with an empty
 * message.
 */
public class GoogleAuthManager {

    private static final int REQUEST_SIGN_IN = 0;
    private static GoogleAuthManager INSTANCE;
    private GooglePlusResultCallback callback;

    private GoogleAuthManager() {
    }

    public static GoogleAuthManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GoogleAuthManager();
        }
        return INSTANCE;
    }

    /** When Google Play services are missing or old, their own prompt is shown. */
    public boolean isGoogleServiceAvailable(Activity activity) {
        // Any non-zero status shows the library's error dialog and returns false.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (status != 0) {
            GooglePlayServicesUtil.getErrorDialog(status, activity, REQUEST_SIGN_IN).show();
            return false;
        }
        return true;
    }

    public void login(Activity activity, GooglePlusResultCallback callback) {
        // Stored before the activity starts; a second login before a result replaces it.
        this.callback = callback;
        activity.startActivityForResult(GoogleSignIn.getSignInIntent(activity), REQUEST_SIGN_IN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        GooglePlusResultCallback callback = this.callback;
        // Cleared before reporting, so one result delivers at most once and later results find no
        // callback.
        this.callback = null;
        if (callback == null) {
            return;
        }
        GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(resultCode, data);
        if (account == null) {
            callback.onLoginError("");
        } else {
            callback.onLoginSuccess(account, account.getIdToken());
        }
    }

    public interface GooglePlusResultCallback {
        void onLoginSuccess(GoogleSignInAccount account, String googleToken);

        void onLoginError(String errorMsg);
    }
}
