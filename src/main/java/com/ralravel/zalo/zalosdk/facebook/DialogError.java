/*
 * Unchecked error handed to DialogListener.onError; it carries only a message.
 */
package com.ralravel.zalo.zalosdk.facebook;

public class DialogError extends RuntimeException {
	public DialogError(String message) {
		super(message);
	}
}
