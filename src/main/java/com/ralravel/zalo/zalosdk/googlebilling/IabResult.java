/*
 * Immutable pair of a response code and a message; isSuccess and isFailure depend on the code
 * alone.
 */
package com.ralravel.zalo.zalosdk.googlebilling;

/**
 * A billing answer: 0 is success, other codes are the billing service's or IabHelper's own.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
