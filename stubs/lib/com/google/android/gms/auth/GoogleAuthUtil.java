/*
 * Stand-in for Google Play services' GoogleAuthUtil, not part of the SDK: this build has no
 * Google Play services, so no token can be had.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        throw new GoogleAuthException("Google Play services are not available");
    }
}
