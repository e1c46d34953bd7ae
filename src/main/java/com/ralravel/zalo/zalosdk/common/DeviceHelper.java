/*
 * Screen helpers that read the context's current resources, so they follow rotation and density.
 */
package com.ralravel.zalo.zalosdk.common;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceHelper {
	public static boolean isScreenPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Scales by the display density: 10 dp at density 2.0 gives 20 px.
	 */
	public static float pxFromDp(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
