/*
 * Describes a push animation read from JSON by Gson, which GifHelper downloads frame by frame and
 * plays.
 */
package com.caldaza.model.giftimage;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A short animation sent with a push: its frame image URLs and the time each frame shows.
 */
public class GifData {

    /**
     * The defaults apply when a key is absent: no frames, and 100 ms per frame. An explicit null
     * frames value is handled by getFrames.
     */
    @SerializedName("frames")
    private List<String> frames = new ArrayList<>();

    /** Milliseconds a frame is shown. */
    @SerializedName("duration")
    private int duration = 100;

    /**
     * Null when the text is null or not such an object.
     */
    public static GifData parse(String json) {
        try {
            return new Gson().fromJson(json, GifData.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<String> getFrames() {
        // Returns a fresh empty list for null, so callers such as GifHelper can test isEmpty
        // without a null check.
        return frames == null ? new ArrayList<String>() : frames;
    }

    public int getDuration() {
        return duration;
    }
}
