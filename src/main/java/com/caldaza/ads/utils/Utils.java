/*
 * Pixel conversion and title line-splitting helpers for popup layouts.
 */
package com.caldaza.ads.utils;

import android.content.Context;

public final class Utils {

    private static final int MAX_LINE_LENGTH = 20;

    private Utils() {
    }

    public static int dpToPx(Context context, int dp) {
        // Scales by the display density and rounds, so 8 dp at density 2.0 gives 16 px and at
        // density 1.5 gives 12 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Splits a title longer than one line of a phone popup in two, at the last space before its middle (else the first space).
     * Shorter titles, titles without a space and null come back unchanged.
     */
    public static String splitString(String text) {
        if (text == null || text.length() <= MAX_LINE_LENGTH) return text;

        // For "Daily reward for new players" (28 chars) the search starts at index 14 and finds
        // the space at 12, giving "Daily reward\nfor new players".
        int split = text.lastIndexOf(' ', text.length() / 2);
        if (split < 0) split = text.indexOf(' ');
        if (split < 0) return text;

        return text.substring(0, split) + "\n" + text.substring(split + 1);
    }
}
