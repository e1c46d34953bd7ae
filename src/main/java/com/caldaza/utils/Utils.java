/*
 * Collects helpers for request headers, app and network facts, SHA-1 hashing and a single shared
 * loading dialog. The dialog is held in one static field. showLoading and hideLoading both post to
 * the main thread, and each show dismisses the previous dialog first, so at most one is open
 * through this class.
 */
package com.caldaza.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import java.security.MessageDigest;
import java.text.Normalizer;

public final class Utils {

    /**
     * getSDKVersion returns this constant for every caller, and its context argument is not used.
     */
    private static final String SDK_VERSION = "1.0.0";

    private static ProgressDialog loading;

    private Utils() {
    }

    /**
     * Makes a value safe for an HTTP header: accents dropped (đ/Đ become d/D), then anything
     * outside printable ASCII removed. Null gives "".
     */
    public static String stringNormalize(String value) {
        if (value == null) {
            return "";
        }
        // NFD splits accented letters into a base letter plus marks, and \p{M} drops the marks. đ
        // and Đ are separate letters, not marks, so they are mapped by hand. For example, "Đà
        // Nẵng" becomes "Da Nang".
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replace('đ', 'd').replace('Đ', 'D');
        // The final filter keeps only the characters from space through tilde, so other scripts
        // and emoji are removed entirely.
        return normalized.replaceAll("[^\\x20-\\x7E]", "");
    }

    public static String getSDKVersion(Context context) {
        return SDK_VERSION;
    }

    public static String getGameVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getGameVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is an int, so 42 is returned as "42". A failed lookup returns "".
            return String.valueOf(info.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * "wifi", "mobile" or "none".
     */
    public static String getNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, Ethernet included, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * The store that installed the game, or null.
     */
    public static String getReferrer(Context context) {
        // Returns the installer's package name, as recorded by the package manager.
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public static boolean isDashboardEnabled(Context context) {
        // Defaults to false when the key has never been saved.
        return Preference.getBoolean(context, "shared_pref_db_enabled", false);
    }

    public static boolean canDrawOverApp(Context context) {
        // Below Android 6.0, drawing over other apps needs no runtime grant, so the result is
        // true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static Context getContextThemeWrapper(Context context) {
        // Wraps the context in the light device-default dialog theme.
        return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
    }

    /**
     * Lowercase hex SHA-1 of the UTF-8 bytes.
     */
    public static String getSHACheckSum(String value) {
        try {
            return sha1Hex(value.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    static String sha1Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                // %02x keeps the leading zero, so byte 0x0a gives "0a", and a 20-byte digest gives
                // 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void showLoading(Activity activity, String message) {
        showLoading(activity, "", message, false);
    }

    /**
     * One loading dialog at a time; callable from any thread, the work is done on the main thread.
     */
    public static void showLoading(final Activity activity, final String title, final String message, final boolean cancelable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Dismissing first keeps loading pointing at the only open dialog. Otherwise an
                // older dialog could stay on screen with no reference left to close it.
                dismissLoading();
                try {
                    // A dialog can't be shown on a finishing activity, so that case is skipped.
                    // Other failures are caught.
                    if (!activity.isFinishing()) {
                        loading = ProgressDialog.show(activity, title, message, true, cancelable);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void hideLoading() {
        // Posting to the main looper keeps the order with a show posted earlier from the same
        // thread, so a hide issued after a show closes that dialog.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        });
    }

    private static void dismissLoading() {
        try {
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even if dismiss threw, so the next show starts without a stale reference.
        loading = null;
    }
}
