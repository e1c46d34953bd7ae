/*
 * Turns a GifData into cached frame files and plays them once over an activity. fetchFramesImage
 * downloads each frame to a numbered cache file on a background thread. It then saves the frame
 * count and the per-frame duration. playGif rebuilds an AnimationDrawable from those files and
 * that count. The fetching flag and playWhenFetched link the two: a play requested mid-download is
 * remembered and run on the main thread once the download ends.
 */
package com.caldaza.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.caldaza.model.giftimage.GifData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * An animation made of separate frame images: fetched once into the cache folder, then played
 * once over the game screen.
 */
public final class GifHelper {

    private static final String KEY_FRAMES = "shared_pref_gif_frames";
    private static final String KEY_DURATION = "shared_pref_gif_duration";

    /**
     * fetching is cleared only in the main-thread callback after a download. playWhenFetched holds
     * at most one pending activity, and a second request replaces the first.
     */
    private static boolean fetching;
    private static Activity playWhenFetched;

    private GifHelper() {
    }

    private static File frameFile(Context context, int index) {
        // Frame i is stored as gif_frame_i in the cache folder. A new fetch overwrites the same
        // names from index 0, so leftover files from a longer set stay on disk but are ignored,
        // because playback reads only the saved count.
        return new File(context.getCacheDir(), "gif_frame_" + index);
    }

    /**
     * Downloads the frames on a worker thread, replacing the last set.
     */
    public static void fetchFramesImage(Context context, final GifData gifData) {
        // Nothing is fetched for missing or empty data, and the count saved by the previous fetch
        // stays in force.
        if (gifData == null || gifData.getFrames().isEmpty()) {
            return;
        }
        // The application context keeps the thread from holding the caller's activity alive.
        final Context appContext = context.getApplicationContext();
        fetching = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                try {
                    for (String frame : gifData.getFrames()) {
                        InputStream in = new URL(frame).openStream();
                        OutputStream out = new FileOutputStream(frameFile(appContext, count));
                        try {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                            }
                        } finally {
                            in.close();
                            out.close();
                        }
                        count++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failed frame resets the count to 0, so a partial set is never played.
                    // Files already written stay on disk but go unused.
                    count = 0;
                }
                // The count and duration are saved only after every file has been written or the
                // download has failed.
                Preference.save(appContext, KEY_FRAMES, count);
                Preference.save(appContext, KEY_DURATION, gifData.getDuration());
                // Clearing the flag and starting a queued play are posted to the main thread,
                // because playGif adds views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        fetching = false;
                        if (playWhenFetched != null) {
                            Activity activity = playWhenFetched;
                            // The field is cleared before the call, so a later download does not
                            // replay into this activity.
                            playWhenFetched = null;
                            playGif(activity);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Plays the fetched frames once in the middle of the screen; while a fetch runs, plays when it
     * is done. Main thread.
     */
    public static void playGif(Activity activity) {
        if (fetching) {
            playWhenFetched = activity;
            return;
        }
        int count = Preference.getInt(activity, KEY_FRAMES, 0);
        // The total run time is count times duration: for example, 10 frames at 100 ms play for
        // one second.
        int duration = Preference.getInt(activity, KEY_DURATION, 100);
        if (count == 0) {
            return;
        }
        AnimationDrawable animation = new AnimationDrawable();
        animation.setOneShot(true);
        for (int i = 0; i < count; i++) {
            Drawable frame = Drawable.createFromPath(frameFile(activity, i).getPath());
            // If any frame file can't be decoded, nothing is shown at all, rather than a shortened
            // animation.
            if (frame == null) {
                return;
            }
            animation.addFrame(frame, duration);
        }
        // android.R.id.content is the activity's content frame. The view is added on top of the
        // game's own layout, centred at its natural size.
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        final ImageView view = new ImageView(activity);
        view.setImageDrawable(animation);
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        animation.start();
        // Removes the view after count × duration, for example 10 × 100 ms = 1000 ms, which is
        // when the one-shot animation has shown its last frame. The long cast avoids int overflow
        // in the product.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(view);
            }
        }, (long) count * duration);
    }
}
