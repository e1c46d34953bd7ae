/*
 * Holds the app id and a session's access token and expiry, which SessionStore.restore fills in
 * from preferences. authorize never starts a login: it calls the listener's onError at once, on
 * the calling thread, with a message that names appId.
 */
package com.ralravel.zalo.zalosdk.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Facebook login for the Zalo SDK. This build carries no Facebook login client, so authorize
 * reports onError; a session kept by SessionStore is still restored into it.
 */
public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onCancel();

		void onFacebookError(FacebookError error);

		void onError(DialogError error);
	}

	private final String appId;
	private String accessToken;
	/**
	 * SessionStore compares this with System.currentTimeMillis, so it is an absolute time in
	 * milliseconds; it is 0 when none was saved.
	 */
	private long accessExpires;

	/**
	 * Only appId is kept; the context is not stored.
	 */
	public Facebook(Context context, String appId) {
		this.appId = appId;
	}

	public void authorize(WeakReference<Activity> activity, String[] permissions, int requestCode, DialogListener listener) {
		listener.onError(new DialogError("No Facebook login client for app " + appId));
	}

	/**
	 * No login is ever started, so no result is waited for.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long accessExpires) {
		this.accessExpires = accessExpires;
	}
}
