/*
 * Each method compares the static logLevel with its own level and writes only when its level is at
 * or above logLevel. Methods without a tag argument use TAG; the tagged overloads use the caller's
 * tag.
 */
package com.ralravel.zalo.zalosdk.core.log;

/**
 * The SDK's logging over android.util.Log, under one tag. Levels are android.util.Log's; lines
 * below the current level are dropped.
 */
public class Log {
	private static final String TAG = "ZaloSDK";

	/**
	 * Starts at VERBOSE, the lowest level, so nothing is dropped; initLogger sets it back to
	 * VERBOSE.
	 */
	private static int logLevel = android.util.Log.VERBOSE;

	public static void initLogger() {
		logLevel = android.util.Log.VERBOSE;
	}

	public static int getLogLevel() {
		return logLevel;
	}

	public static void v(String msg) {
		if (logLevel <= android.util.Log.VERBOSE)
			android.util.Log.v(TAG, msg);
	}

	public static void v(String tag, String format, Object... args) {
		if (logLevel <= android.util.Log.VERBOSE)
			android.util.Log.v(tag, String.format(format, args));
	}

	public static void d(String tag, String msg) {
		if (logLevel <= android.util.Log.DEBUG)
			android.util.Log.d(tag, msg);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (logLevel <= android.util.Log.INFO)
			android.util.Log.i(tag, msg);
	}

	public static void w(String msg) {
		if (logLevel <= android.util.Log.WARN)
			android.util.Log.w(TAG, msg);
	}

	public static void e(Throwable e) {
		if (logLevel <= android.util.Log.ERROR)
			android.util.Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
