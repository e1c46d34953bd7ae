/*
 * One instance holds an OauthStorage and an Authenticator, both created by initialize from the
 * Application. Every other method except getVersion and getAppID uses one of them, so calling
 * those before initialize throws NullPointerException. authenticate saves the listener and hands
 * the activity, login route and listener to Authenticator, whose result arrives through
 * onActivityResult; the getters read the stored session.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ralravel.zalo.zalosdk.core.log.Log;

/**
 * The SDK's entry point for Zalo login and the stored session. ZaloSDKApplication initializes it
 * at app start; login results come back through onActivityResult with request code 64725.
 */
public class ZaloSDK {
	public static final ZaloSDK Instance = new ZaloSDK();

	private static final String VERSION = "1.1.0826";

	/**
	 * Set only by initialize; calling initialize again replaces both the storage and the
	 * Authenticator.
	 */
	private OauthStorage storage;
	private Authenticator authenticator;
	/**
	 * Authenticator holds its listener weakly; this keeps the one of the latest login alive until
	 * its result comes back.
	 */
	private OAuthCompleteListener listener;

	private ZaloSDK() {
	}

	public void initialize(Application app) {
		storage = new OauthStorage(app);
		authenticator = new Authenticator(app, storage, new LocalizedString());
	}

	public String getVersion() {
		return VERSION;
	}

	/**
	 * Uses the Zalo app when it is installed, else the web login page.
	 */
	public void authenticate(Activity activity, OAuthCompleteListener listener) {
		authenticate(activity, LoginVia.APP_OR_WEB, listener);
	}

	public void authenticate(Activity activity, LoginVia loginVia, OAuthCompleteListener listener) {
		this.listener = listener;
		authenticator.authenticate(activity, loginVia, false, listener);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return authenticator.onActivityResult(activity, requestCode, resultCode, data);
	}

	public void requestCertificateGuest(Context context, String email, String pass, OAuthCompleteListener listener) {
		authenticator.requestCertificateGuest(context, email, pass, listener);
	}

	/**
	 * This build has no push client: the request is only logged.
	 */
	public void registerForPushNotification(Context context, String senderId, Object listener) {
		Log.i("registerForPushNotification: no push client, senderId " + senderId);
	}

	public String getOAuthCode() {
		// An empty string, not null, when no code has been saved.
		return storage.getOAuthCode();
	}

	public long getZaloId() {
		// 0 when no id has been saved.
		return storage.getZaloId();
	}

	public String getLoginChannel() {
		return storage.getLoginChannel();
	}

	/**
	 * Gives the same value as getLoginChannel: both read the channel saved with the last OAuth
	 * code.
	 */
	public String getLastestLoginChannel() {
		return storage.getLoginChannel();
	}

	public long getAppID() {
		// Read from ZaloSDKApplication's static field, not from storage.
		return ZaloSDKApplication.appID;
	}
}
