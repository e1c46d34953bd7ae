/*
 * Reads the current orientation from the context's resource configuration.
 */
package com.caldaza.ads.utils;

import android.content.Context;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * One of Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    public static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
