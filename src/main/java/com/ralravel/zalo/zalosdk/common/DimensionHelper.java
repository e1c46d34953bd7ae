/*
 * Gives the display density, pixels per dp, of the context's resources.
 */
package com.ralravel.zalo.zalosdk.common;

import android.content.Context;

public class DimensionHelper {
	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
}
