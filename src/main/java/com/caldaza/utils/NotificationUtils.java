/*
 * Keeps a deduplicated, ordered list of notification ids as a JSON array string in the
 * preferences. Every read parses the whole array, and every add rewrites it.
 */
package com.caldaza.utils;

import android.content.Context;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Ids of the menu items with unread notifications, kept in order in the preferences.
 */
public final class NotificationUtils {

    private static final String KEY = "shared_pref_ntfs";

    private NotificationUtils() {
    }

    public static void addNtf(Context context, int id) {
        ArrayList<Integer> ntfs = getNtfs(context);
        // contains compares Integer values, so adding 5 twice stores [5] only once. New ids go at
        // the end.
        if (!ntfs.contains(id)) {
            ntfs.add(id);
            Preference.save(context, KEY, new JSONArray(ntfs).toString());
        }
    }

    public static ArrayList<Integer> getNtfs(Context context) {
        ArrayList<Integer> ntfs = new ArrayList<>();
        try {
            // A missing key reads as an empty array. Unreadable text is caught, and the ids parsed
            // before the error are returned.
            JSONArray array = new JSONArray(Preference.getString(context, KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                ntfs.add(array.getInt(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ntfs;
    }

    public static boolean hasNtf(Context context) {
        return !getNtfs(context).isEmpty();
    }
}
