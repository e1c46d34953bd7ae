/*
 * Parses the ad JSON once in the constructor into an item list and a slide interval, which the
 * getters return.
 */
package com.caldaza.ads.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Popup ad built from JSON: "items" (MAdItem objects) and "auto_slide_time" (ms, 0 = no
 * auto-scroll). Both keys are optional.
 */
public class MAd {

    private final ArrayList<MAdItem> adItems = new ArrayList<>();

    private int autoSlideTime;

    public MAd(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("items")) {
            JSONArray items = jsonObject.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                adItems.add(new MAdItem(items.getJSONObject(i)));
            }
        }

        if (jsonObject.has("auto_slide_time")) {
            // A present key whose value is not a number makes the constructor throw JSONException.
            autoSlideTime = jsonObject.getInt("auto_slide_time");
        }
    }

    public ArrayList<MAdItem> getAdItems() {
        // Never null; the list is empty when the JSON had no items.
        return adItems;
    }

    public int getAutoSlideTime() {
        return autoSlideTime;
    }
}
