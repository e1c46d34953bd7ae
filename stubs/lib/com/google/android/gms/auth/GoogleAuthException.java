/*
 * Stand-in for Google Play services' GoogleAuthException, not part of the SDK.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
