/*
 * Holds the float button's countdown list. parse builds a fresh instance from the server's JSON
 * array, and removeData drops one entry and saves the whole object as Gson JSON through
 * FloatButtonTimerHelper. After each removal, the saved copy matches the in-memory list.
 */
package com.caldaza.model;

import android.content.Context;

import com.caldaza.utils.FloatButtonTimerHelper;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The float button's countdowns, kept as JSON (Gson) by FloatButtonTimerHelper.
 */
public class TimerData {

    /**
     * Gson writes and reads this field by its Java name, so a saved copy has a listTimerObject key
     * and not the server's array shape.
     */
    private ArrayList<TimerObject> listTimerObject = new ArrayList<>();

    /**
     * Reads [{"id", "start_time", "end_time"}]; null gives no timers.
     */
    public static TimerData parse(JSONArray array) {
        TimerData timerData = new TimerData();
        // The null check sits in the loop condition, so a null array yields an empty list.
        // Non-object entries are skipped, and missing keys read as 0.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                timerData.listTimerObject.add(new TimerObject(item.optInt("id"), item.optLong("start_time"), item.optLong("end_time")));
            }
        }
        return timerData;
    }

    public ArrayList<TimerObject> getListTimerObject() {
        // Gson can set the field to null, for example when the saved JSON holds a null list, so
        // this getter never returns null.
        if (listTimerObject == null) {
            listTimerObject = new ArrayList<>();
        }
        return listTimerObject;
    }

    /**
     * Removes the timer (matched by value) from the list, which becomes this data's list, and
     * saves the result, so a later read no longer holds it.
     */
    public void removeData(Context context, TimerObject timerObject, ArrayList<TimerObject> list) {
        // remove relies on TimerObject.equals, so it removes the first entry with the same id,
        // start and end, even if it is a different instance.
        list.remove(timerObject);
        listTimerObject = list;
        FloatButtonTimerHelper.saveFloatButtonTimer(context, new Gson().toJson(this));
    }
}
