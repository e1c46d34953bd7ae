/*
 * Unchecked, so callers need not declare it; the message is fixed.
 */
package com.ralravel.zalo.zalosdk.core.exception;

/**
 * Thrown when the SDK is used before it has been initialized.
 */
public class InitializedException extends RuntimeException {
	public InitializedException() {
		super("The SDK is not initialized");
	}
}
