/*
 * Holds the tracking SDK's state. Identity and user values sit in the "zalosdk" preferences and
 * are written with apply. The event list lives in memory, guarded by this object's lock, and is
 * written to preferences as one JSON array with commit. saveEvents replaces the saved array with
 * the memory list. loadEvents prepends that array to memory without clearing the saved copy. So
 * calling loadEvents after saveEvents, with no clearEvents between, holds each saved event twice.
 */
package com.ralravel.zalo.devicetrackingsdk.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralravel.zalo.devicetrackingsdk.event.Event;
import com.ralravel.zalo.zalosdk.core.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tracking state kept in the "zalosdk" preferences. Events live in memory and are written
 * only by saveEvents and read only by loadEvents; clearEvents drops both copies.
 */
public class TrackingStorage {
	private final SharedPreferences prefs;
	/**
	 * Only touched inside synchronized methods. getEvents hands out copies, so callers never hold
	 * this list.
	 */
	private final List<Event> events = new ArrayList<Event>();
	/**
	 * Kept in memory only: a value set here is not saved and is gone in a new instance.
	 */
	private String sdkVersion = "1.1.0826";

	public TrackingStorage(Context context) {
		prefs = context.getSharedPreferences("zalosdk", Context.MODE_PRIVATE);
	}

	public String getSDKVersion() {
		return sdkVersion;
	}

	public void setSDKVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public String getOAuthCode() {
		return prefs.getString("oauthCode", null);
	}

	public String getAppUser() {
		return prefs.getString("appUser", null);
	}

	public void setAppUser(String appUser) {
		// apply writes in the background. A getter called right afterwards already sees the new
		// value through the same preferences object.
		prefs.edit().putString("appUser", appUser).apply();
	}

	public String getDeviceId() {
		return prefs.getString("deviceId", null);
	}

	public void setDeviceId(String deviceId) {
		prefs.edit().putString("deviceId", deviceId).apply();
	}

	public String getSDKId() {
		return prefs.getString("sdkId", null);
	}

	public String getPrivateKey() {
		return prefs.getString("privateKey", null);
	}

	public void setSDKId(String sdkId, String privateKey) {
		prefs.edit().putString("sdkId", sdkId).putString("privateKey", privateKey).apply();
	}

	/**
	 * A copy, oldest first.
	 */
	public synchronized List<Event> getEvents() {
		return new ArrayList<Event>(events);
	}

	public synchronized void addEvent(Event event) {
		events.add(event);
	}

	/**
	 * Removes the first element equal to event. Event does not override equals, so it has to be
	 * the same instance taken from getEvents.
	 */
	public synchronized void removeEvent(Event event) {
		events.remove(event);
	}

	public synchronized void clearEvents() {
		events.clear();
		// commit writes synchronously, so the saved copy is gone before the method returns.
		prefs.edit().remove("events").commit();
	}

	/**
	 * Writes the whole memory list, replacing whatever was saved. Events stay in memory after
	 * saving.
	 */
	public synchronized void saveEvents() {
		try {
			JSONArray array = new JSONArray();
			for (Event event : events) {
				array.put(new JSONObject().put("act", event.getAction()).put("ts", event.getTimestamp()).put("params", event.getParams()));
			}
			prefs.edit().putString("events", array.toString()).commit();
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * Puts the saved events ahead of those already in memory.
	 */
	public synchronized void loadEvents() {
		try {
			// With nothing saved, the default "[]" parses to an empty array and memory is left
			// unchanged.
			JSONArray array = new JSONArray(prefs.getString("events", "[]"));
			List<Event> saved = new ArrayList<Event>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// An entry missing act, ts or params throws. Since saved is only merged at the
				// end, a bad entry adds none of the saved events.
				saved.add(new Event(item.getString("act"), item.getLong("ts"), item.getJSONObject("params")));
			}
			// For example, saved [a, b] and memory [c] give [a, b, c], keeping the saved events
			// ahead as older.
			events.addAll(0, saved);
		} catch (Exception e) {
			Log.e(e);
		}
	}
}
