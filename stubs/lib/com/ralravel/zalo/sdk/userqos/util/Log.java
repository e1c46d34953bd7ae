/*
 * Stand-in for the optional UserQOS library's logger, not part of the SDK: android.util.Log lines
 * under the tag "UserQOS", those below the set level dropped.
 */
package com.ralravel.zalo.sdk.userqos.util;

public class Log {

	private static int logLevel = android.util.Log.VERBOSE;

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static void i(String msg) {
		if (logLevel <= android.util.Log.INFO) {
			android.util.Log.i("UserQOS", msg);
		}
	}
}
