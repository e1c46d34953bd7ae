/*
 * Holds the static syncR step for this package's resource ids.
 */
package com.ralravel.zalo.zalosdk.resource;

public class SyncR {
	public static void syncR() {
		// The build's aapt run makes this package's R, so there is nothing to copy.
	}
}
