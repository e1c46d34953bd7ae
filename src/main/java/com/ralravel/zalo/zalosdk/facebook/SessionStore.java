/*
 * Reads and wipes the saved token and expiry; this class never writes them.
 */
package com.ralravel.zalo.zalosdk.facebook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Facebook session kept in the "facebook-session" preferences.
 */
public class SessionStore {
	private static final String PREFS = "facebook-session";

	/**
	 * Returns whether a token that has not expired was found.
	 */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		session.setAccessToken(prefs.getString("access_token", null));
		session.setAccessExpires(prefs.getLong("expires_in", 0));
		// A missing token, or an expiry not later than now, gives false. The session is filled
		// either way, so a stale token can still be read from it.
		return session.getAccessToken() != null && session.getAccessExpires() > System.currentTimeMillis();
	}

	public static void clear(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
