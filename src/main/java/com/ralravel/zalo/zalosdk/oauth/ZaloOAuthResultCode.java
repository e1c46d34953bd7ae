/*
 * Maps server error codes to the SDK's own codes by a linear search over the constants. Example:
 * findById(-14) returns -1014, while findById(-3) returns -3.
 */
package com.ralravel.zalo.zalosdk.oauth;

/**
 * The SDK's codes for the errors the web login page and the Zalo app report, each with the code it
 * stands for.
 */
public enum ZaloOAuthResultCode {
	RESULTCODE_INVALID_APP_ID(-1014, -14),
	RESULTCODE_INVALID_PACKAGE_NAME(-1015, -15);

	private final int id;
	private final int serverId;

	ZaloOAuthResultCode(int id, int serverId) {
		this.id = id;
		this.serverId = serverId;
	}

	/**
	 * A code with no entry here is passed on unchanged.
	 */
	public static int findById(int serverId) {
		for (ZaloOAuthResultCode code : values()) {
			if (code.serverId == serverId)
				return code.id;
		}
		return serverId;
	}
}
