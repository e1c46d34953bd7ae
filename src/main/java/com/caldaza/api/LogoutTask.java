/*
 * Logs the user out by clearing the token, user info and cookies in onPreExecute; the background
 * step does nothing.
 */
package com.caldaza.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;

import com.caldaza.CaldaZaSDK;
import com.caldaza.component.EventClientManager;
import com.caldaza.component.GameConfigManager;
import com.caldaza.utils.Preference;

/**
 * Ends the session on this device: token, user, stored API cookies and web cookies. Done in
 * onPreExecute, so it holds as soon as execute() returns.
 */
public class LogoutTask extends AsyncTask<Void, Void, Void> {

	@Override
	protected void onPreExecute() {
		// onPreExecute runs on the thread that calls execute(), which AsyncTask requires to be the
		// main thread.
		Context context = CaldaZaSDK.getApplicationContext();
		GameConfigManager.getInstance().setAccessToken(null);
		GameConfigManager.getInstance().setUserInfo(null);
		EventClientManager.getInstance(context).setCaldazaToken(null);
		Preference.remove(context, "shared_pref_cookies");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// removeAllCookies exists only from Lollipop on; older versions use the deprecated
			// removeAllCookie.
			CookieManager.getInstance().removeAllCookies(null);
		} else {
			CookieManager.getInstance().removeAllCookie();
		}
	}

	@Override
	protected Void doInBackground(Void... voids) {
		return null;
	}
}
