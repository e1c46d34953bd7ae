/*
 * Wraps one private SharedPreferences file so that all SDK keys share it, with typed save and get
 * helpers. Every write uses apply, which updates the in-memory copy at once and writes to disk in
 * the background. A get that follows in the same process therefore sees the new value.
 */
package com.caldaza.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's own preferences file.
 */
public final class Preference {

    private static final String NAME = "caldaza_sdk";

    private Preference() {
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used so that the same file is reached whichever activity or
        // service calls.
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void save(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void save(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void save(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void save(Context context, String key, Set<String> value) {
        prefs(context).edit().putStringSet(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // Reading a key that holds another type, such as a string saved under a boolean key,
        // throws ClassCastException.
        return prefs(context).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    /**
     * Returns a copy (a HashSet) that the caller may change.
     */
    public static Set<String> getStringSet(Context context, String key, Set<String> defValue) {
        // SharedPreferences forbids changing the set it returns, so a copy is made. An absent key
        // with a null default returns null.
        Set<String> value = prefs(context).getStringSet(key, defValue);
        return value == null ? null : new HashSet<>(value);
    }

    public static void remove(Context context, String key) {
        // After removal, the getters return their default values again.
        prefs(context).edit().remove(key).apply();
    }
}
