/*
 * Every setter writes one key with apply, which updates the in-memory preferences at once and
 * writes to disk in the background, so a getter called right after sees the new value. Getters
 * return "" or 0 for a key that was never written. setOAuthCode puts the channel and the code in
 * one edit, so they change together.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login session, kept in the "zalosdk" preferences so that it survives a restart. The OAuth
 * code's key is the one TrackingStorage reads it from.
 */
class OauthStorage {
	private final SharedPreferences prefs;

	OauthStorage(Context context) {
		prefs = context.getSharedPreferences("zalosdk", Context.MODE_PRIVATE);
	}

	String getOAuthCode() {
		return prefs.getString("oauthCode", "");
	}

	String getLoginChannel() {
		return prefs.getString("loginChannel", "");
	}

	void setOAuthCode(String channel, String code) {
		prefs.edit().putString("loginChannel", channel).putString("oauthCode", code).apply();
	}

	void setAccessToken(String accessToken) {
		prefs.edit().putString("accessToken", accessToken).apply();
	}

	/**
	 * 0 means no id has been saved.
	 */
	long getZaloId() {
		return prefs.getLong("zaloId", 0);
	}

	void setZaloId(long zaloId) {
		prefs.edit().putLong("zaloId", zaloId).apply();
	}

	void setZaloDisplayName(String displayName) {
		prefs.edit().putString("zaloDisplayName", displayName).apply();
	}

	void setZaloPluginOAuthCode(String code) {
		prefs.edit().putString("zaloPluginOAuthCode", code).apply();
	}

	void setZaloPluginUserId(long userId) {
		prefs.edit().putLong("zaloPluginUserId", userId).apply();
	}

	void setSocialId(String socialId) {
		prefs.edit().putString("socialId", socialId).apply();
	}

	/**
	 * Stored as an int, not a boolean; the setter writes whatever value it is given.
	 */
	void setIsGuestCertificated(int certificated) {
		prefs.edit().putInt("isGuestCertificated", certificated).apply();
	}

	void setIsProtected(int isProtected) {
		prefs.edit().putInt("isProtected", isProtected).apply();
	}

	/**
	 * An empty string means no guest device id has been stored yet.
	 */
	String getGuestDeviceId() {
		return prefs.getString("guestDeviceId", "");
	}

	void setGuestDeviceId(String guestDeviceId) {
		prefs.edit().putString("guestDeviceId", guestDeviceId).apply();
	}
}
