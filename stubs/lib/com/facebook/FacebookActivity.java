/*
 * Stand-in for the Facebook SDK's sign-in and game request screen, not part of the SDK: it signs in
 * the device's one Facebook account at once, granting the permissions asked for, and returns its
 * token; given a request's message, it sends that request from the same account at once and
 * returns the request's id.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class FacebookActivity extends Activity {

    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_REQUEST = "request";
    private static final AtomicInteger REQUESTS = new AtomicInteger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String device = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        if (message != null) {
            // Only a request id comes back, with no recipients, where the SDK's game request
            // result also lists them.
            String request = "request-" + device + "-" + REQUESTS.incrementAndGet();
            Log.i("FacebookActivity", "fb-" + device + " sends game request " + request + ": " + message);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_REQUEST, request));
        } else {
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_TOKEN, "fb-" + device)
                    .putStringArrayListExtra(EXTRA_PERMISSIONS, getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS)));
        }
        finish();
    }
}
