/*
 * Reads device, screen, locale and install facts, mostly straight from Android resources and Build
 * fields. Only the advertising id is cached: it goes into a static field after the first
 * successful lookup, so later calls return at once.
 */
package com.caldaza.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;

public final class DeviceUtils {

    private static volatile String advertisingId;

    private DeviceUtils() {
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenHeightInPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeightInPixels(Context context) {
        // status_bar_height is looked up by name among the framework's dimen resources. An id of 0
        // means it wasn't found, which gives a height of 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static String getDevice() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOSInfo() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width comes first in the current orientation, so a 1080 by 1920 portrait screen gives
        // "1080x1920", and the same screen in landscape gives "1920x1080".
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static int getScreenOrientation(Context context) {
        // Returns the Configuration orientation constants, ORIENTATION_PORTRAIT or
        // ORIENTATION_LANDSCAPE, not degrees.
        return context.getResources().getConfiguration().orientation;
    }

    public static String getLanguage() {
        // Returns only the language code, such as "en", without the country.
        return Locale.getDefault().getLanguage();
    }

    /**
     * Blocks on the first call: not on the main thread. "" when the id can't be had.
     */
    public static String getAdvertisingID(Context context) {
        // A failed lookup leaves the cache null, so the next call tries again and blocks again.
        if (advertisingId == null) {
            try {
                advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        return advertisingId;
    }

    public static String getUniqueDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // getPackageInfo throws NameNotFoundException for a package that isn't installed, and that
        // is turned into false.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
