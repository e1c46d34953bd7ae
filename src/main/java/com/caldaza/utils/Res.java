/*
 * Fetches strings and drawables from Android resources by id. drawableResource returns the id
 * unchanged.
 */
package com.caldaza.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class Res {

    private Res() {
    }

    public static String string(Context context, int id) {
        return context.getString(id);
    }

    public static Drawable drawable(Context context, int id) {
        // Resources.getDrawable(int) does not apply the context's theme to the drawable.
        return context.getResources().getDrawable(id);
    }

    public static int drawableResource(Context context, int id) {
        return id;
    }
}
