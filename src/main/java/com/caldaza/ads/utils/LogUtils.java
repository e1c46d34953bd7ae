/*
 * Writes debug messages to the Android log under the caller's tag.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.util.Log;

public final class LogUtils {

    private LogUtils() {
    }

    public static void log(Context context, String tag, String message) {
        Log.d(tag, message);
    }
}
