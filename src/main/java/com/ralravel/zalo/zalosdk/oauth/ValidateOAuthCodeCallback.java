/*
 * One method that reports ok, an error code, a user id and a code together.
 */
package com.ralravel.zalo.zalosdk.oauth;

public interface ValidateOAuthCodeCallback {
	void onValidateComplete(boolean ok, int errorCode, long uid, String code);
}
