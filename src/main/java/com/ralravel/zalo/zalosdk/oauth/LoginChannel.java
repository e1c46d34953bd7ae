/*
 * Five login sources; renaming a constant changes the name under which a channel is stored.
 */
package com.ralravel.zalo.zalosdk.oauth;

/**
 * Stored by name with the OAuth code.
 */
public enum LoginChannel {
	ZALO, GUEST, ZINGME, FACEBOOK, GOOGLE
}
