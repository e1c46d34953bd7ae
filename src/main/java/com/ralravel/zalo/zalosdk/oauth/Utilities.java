/*
 * Gives oauth classes package-local access to Utils.isOnline from the common package.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.content.Context;

import com.ralravel.zalo.zalosdk.common.Utils;

class Utilities {
	static boolean isOnline(Context context) {
		return Utils.isOnline(context);
	}
}
