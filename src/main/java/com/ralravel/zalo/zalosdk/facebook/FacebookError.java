/*
 * Unchecked error type for DialogListener.onFacebookError; it carries only a message.
 */
package com.ralravel.zalo.zalosdk.facebook;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
