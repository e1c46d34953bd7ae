/*
 * A process-wide text table any thread may read and fill, plus a lookup from channel codes to flag
 * names.
 */
package com.ralravel.zalo.zalosdk.resource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The gateway's texts by key, loaded by CommonXMLParser.loadStringFromXml; null for a key not
 * loaded.
 */
public class StringResource {
	/**
	 * ConcurrentHashMap rejects null keys and values, so put throws NullPointerException for
	 * either.
	 */
	private static final Map<String, String> strings = new ConcurrentHashMap<String, String>();

	public static String getString(String key) {
		return strings.get(key);
	}

	public static void put(String key, String value) {
		strings.put(key, value);
	}

	/**
	 * The zacPref flag name of a channel code, or null.
	 */
	public static String convertCodeToStringChannel(int code) {
		// Several codes can share a name: 121, 122 and 123 all give telcoChannel, while an
		// unlisted code such as 150 gives null.
		switch (code) {
		case 100:
			return "zingcardChannel";
		case 101:
			return "zingwalletChannel";
		case 121:
		case 122:
		case 123:
			return "telcoChannel";
		case 160:
			return "smsChannel";
		case 181:
			return "atmChannel";
		case 191:
			return "creditcardChannel";
		case 200:
			return "redeemcodeChannel";
		case 220:
			return "googlewalletChannel";
		default:
			return null;
		}
	}
}
