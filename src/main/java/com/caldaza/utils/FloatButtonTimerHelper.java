/*
 * Persists the float button's timer list and its enabled flag in the SDK preferences, and keeps
 * in-memory flags about the countdown state. TimerData.removeData writes through
 * saveFloatButtonTimer, and getFloatButtonTimerData reads the same key back with Gson, so both
 * sides share TimerData's Gson field shape.
 */
package com.caldaza.utils;

import android.content.Context;
import android.text.TextUtils;

import com.caldaza.model.TimerData;
import com.google.gson.Gson;

/**
 * The float button's countdown timers as the server sent them (TimerData as JSON), whether they
 * are enabled, and whether a countdown is running now.
 */
public final class FloatButtonTimerHelper {

    private static final String KEY_TIMER = "shared_pref_float_button_timer";
    private static final String KEY_ENABLED = "shared_pref_float_button_timer_enabled";

    /**
     * volatile, so a flag set on one thread is seen by the others. These flags live only in memory
     * and reset when the process restarts.
     */
    private static volatile boolean runningTimer;
    private static volatile boolean canRunTimer;

    private FloatButtonTimerHelper() {
    }

    public static boolean isRuningTimer() {
        return runningTimer;
    }

    public static void setisRuningTimer(boolean running) {
        runningTimer = running;
    }

    public static void setcanRunTimer(boolean canRun) {
        canRunTimer = canRun;
    }

    /**
     * Null when nothing (readable) is saved.
     */
    public static TimerData getFloatButtonTimerData(Context context) {
        try {
            String json = Preference.getString(context, KEY_TIMER, null);
            // An empty or missing string means no timers. Malformed JSON throws inside Gson and is
            // caught below, which also gives null.
            return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, TimerData.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveFloatButtonTimer(Context context, String json) {
        // The text is stored as given, and saving null leaves nothing under the key, which
        // getFloatButtonTimerData reads as no data.
        Preference.save(context, KEY_TIMER, json);
    }

    public static void enableFloatButtonTimer(Context context, boolean enable) {
        Preference.save(context, KEY_ENABLED, enable);
    }

    public static boolean isEnableFloatButtonTimer(Context context) {
        return Preference.getBoolean(context, KEY_ENABLED, false);
    }
}
