/*
 * Stand-in for Google sign-in's GoogleSignIn, not part of the SDK: the intent of the stand-in
 * sign-in screen (SignInActivity) and the account read from its result.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class GoogleSignIn {

    static final String EXTRA_ID_TOKEN = "id_token";

    private GoogleSignIn() {
    }

    public static Intent getSignInIntent(Context context) {
        return new Intent(context, SignInActivity.class);
    }

    /** The signed-in account, or null when the sign-in was left. */
    public static GoogleSignInAccount getSignedInAccountFromIntent(int resultCode, Intent data) {
        // Gives null here, where the SDK returns a Task that fails with an ApiException.
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_ID_TOKEN) == null) {
            return null;
        }
        return new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN));
    }
}
