/*
 * Both outcomes go to the SDK log at info level under its default tag; nothing else is told.
 */
package com.ralravel.zalo.zalosdk.facebook;

import com.ralravel.zalo.zalosdk.core.log.Log;

/**
 * Facebook login outcomes, logged.
 */
public class SessionEvents {
	public static void onLoginSuccess() {
		Log.i("Facebook login succeeded");
	}

	public static void onLoginError(String error) {
		Log.i("Facebook login failed: " + error);
	}
}
