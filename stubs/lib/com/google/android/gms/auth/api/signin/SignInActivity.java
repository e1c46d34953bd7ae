/*
 * Stand-in for Google sign-in's account screen, not part of the SDK: it signs in the device's one
 * Google account at once and returns its id token.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String device = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A plain string, where Google's id token is a signed JWT.
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "google-" + device));
        finish();
    }
}
