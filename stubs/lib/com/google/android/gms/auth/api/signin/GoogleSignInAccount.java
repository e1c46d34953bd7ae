/*
 * Stand-in for Google sign-in's GoogleSignInAccount, not part of the SDK: the account the stand-in
 * sign-in screen returns, with its id token.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
