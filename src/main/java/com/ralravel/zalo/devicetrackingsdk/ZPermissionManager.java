/*
 * Static helpers around the support library permission calls that check first and ask the system
 * only about permissions not yet granted.
 */
package com.ralravel.zalo.devicetrackingsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class ZPermissionManager {
	/**
	 * Result callback shape for permission requests; nothing in this class calls it.
	 */
	public static interface OnRequestPermissionListener {
		public void OnRequestPermissionCallback(int requestCode, String[] permissions, int[] grantResults);
	}
	
	public static boolean isPermissionGranted(Context context, String permission) {
		if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
			return false;
		return true;
	}
	
	public static boolean shouldShowRequestPermissionRationale(Activity act, String permission) {
		// A granted permission returns false without asking, since a rationale only matters for
		// one that is not granted.
		if (ContextCompat.checkSelfPermission(act, permission) != PackageManager.PERMISSION_GRANTED) {
			return ActivityCompat.shouldShowRequestPermissionRationale(act, permission);
		}
		return false;
	}
	
	public static void requestPermission(Activity act, String permission, int requestCode) {
		// Nothing is requested when already granted, so no result arrives in that case.
		if (ContextCompat.checkSelfPermission(act, permission) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(act, new String[] {permission}, requestCode);
		}
	}
	
	/**
	 * Asks only for the ungranted entries: of three permissions with one granted, the request
	 * lists two; with all granted no request is made.
	 */
	public static void requestPermission(Activity act, String[] permissions, int requestCode) {
		ArrayList<String> needRequest = new ArrayList<String>();
		for(int i = 0; i < permissions.length;i++) {
			if (ContextCompat.checkSelfPermission(act, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				needRequest.add(permissions[i]);
			}
		}
		if (needRequest.size() > 0) {
			ActivityCompat.requestPermissions(act, needRequest.toArray(new String[needRequest.size()]), requestCode);
		}
	}
	
	/**
	 * True from API level 23, where runtime permission requests apply.
	 */
	public static boolean isAndroidMOrHigher() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return true;
		return false;
	}
}
