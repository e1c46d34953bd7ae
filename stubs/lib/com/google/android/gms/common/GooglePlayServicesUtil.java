/*
 * Stand-in for Google Play services' GooglePlayServicesUtil, not part of the SDK: the services
 * count as available (the sign-in stand-in is there); the error dialog only says that they are not.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** 0, success. */
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always 0; Google Play services checks the device and may report an error.
        return 0;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
