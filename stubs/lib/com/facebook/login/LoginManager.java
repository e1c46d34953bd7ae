/*
 * Stand-in for the Facebook SDK's LoginManager, not part of the SDK: login opens the stand-in
 * sign-in screen for request code 64206 and reads the token from its result.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager {

    public static final int REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions)), REQUEST_CODE);
    }

    /** The signed-in token, or null when the sign-in was left. */
    public AccessToken onActivityResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(FacebookActivity.EXTRA_TOKEN) == null) {
            return null;
        }
        ArrayList<String> granted = data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS);
        // The declined set is always empty here, where the SDK fills it with the permissions the
        // user refused.
        return new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_TOKEN),
                new HashSet<>(granted == null ? new ArrayList<String>() : granted), new HashSet<String>());
    }
}
