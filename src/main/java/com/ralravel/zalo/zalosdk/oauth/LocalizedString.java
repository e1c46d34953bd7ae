/*
 * Returns a fixed Vietnamese text for lost connectivity, whatever the device locale.
 */
package com.ralravel.zalo.zalosdk.oauth;

/**
 * The texts Authenticator shows to the player.
 */
class LocalizedString {
	String getNoNetworkMessage() {
		return "Mạng không ổn định, vui lòng thử lại sau";
	}
}
