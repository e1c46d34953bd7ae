/*
 * Turns downloaded banner bytes into a Bitmap and a display size for the popup ad, and sets the
 * bitmap on a view when one is passed.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public final class GifUtils {

    private GifUtils() {
    }

    /**
     * Decodes banner bytes (a GIF's first frame, PNG or JPEG) into imageView when one is given, and
     * returns the size to show it at, {width, height} in pixels: the banner's aspect ratio at 90% of
     * the screen width, or in landscape at 60% of the screen height. Returns {0, 0} for missing or
     * undecodable data.
     */
    public static float[] loadBytesToGifImage(Context context, byte[] data, ImageView imageView, boolean isLandscape) {
        float[] size = {0, 0};
        try {
            if (data == null) return size;

            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return size;

            if (imageView != null) imageView.setImageBitmap(bitmap);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // ratio is height over width. A 200 by 100 bitmap gives 0.5, so 1080 pixels of screen
            // width gives 972 by 486. In landscape, 1080 pixels of screen height gives 1296 by
            // 648.
            float ratio = (float) bitmap.getHeight() / bitmap.getWidth();
            if (isLandscape) {
                size[1] = metrics.heightPixels * 0.6f;
                size[0] = size[1] / ratio;
            } else {
                size[0] = metrics.widthPixels * 0.9f;
                size[1] = size[0] * ratio;
            }
        } catch (Exception e) {
            // A failure is printed, and since it comes before the size is written, the result is
            // {0, 0}.
            e.printStackTrace();
        }
        return size;
    }
}
