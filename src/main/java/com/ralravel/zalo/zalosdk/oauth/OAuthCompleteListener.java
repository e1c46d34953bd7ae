/*
 * A class rather than an interface, so a caller subclasses it and overrides only the callbacks it
 * wants: results, errors, loading state, account protection and permission data.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Dialog;
import android.content.Context;

/**
 * Receives login results. Every method does nothing; override those you need.
 */
public class OAuthCompleteListener {
	public void onGetOAuthComplete(OauthResponse response) {
	}

	public void onAuthenError(int errorCode, String message) {
	}

	public void onZaloOutOfDate(Context context) {
	}

	public void onZaloNotInstalled(Context context) {
	}

	public void onStartLoading() {
	}

	public void onFinishLoading() {
	}

	public void onRequestAccountProtect(int errorCode, String message) {
	}

	public void onProtectAccComplete(int errorCode, String message, Dialog dialog) {
	}

	public void onSkipProtectAcc(Dialog dialog) {
	}

	public void onGetPermissionData(int errorCode) {
	}
}
