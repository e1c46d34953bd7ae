/*
 * Static lookups of package facts: whether a package is installed, this app's package name, and a
 * hash key of its signing certificate.
 */
package com.ralravel.zalo.zalosdk.core.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.ralravel.zalo.zalosdk.core.log.Log;

import java.security.MessageDigest;

public class AppInfo {

	/**
	 * Asks the package manager with no flags; only NameNotFoundException means absent, and any
	 * other exception propagates.
	 */
	public static boolean isPackageExists(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Base64 of the SHA-1 of the app's first signing certificate; empty when it cannot be read.
	 */
	public static String getApplicationHashKey(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// Only signatures[0] is hashed, so an app signed with several certificates gets the
			// key of the first one.
			md.update(info.signatures[0].toByteArray());
			return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(e);
			return "";
		}
	}
}
