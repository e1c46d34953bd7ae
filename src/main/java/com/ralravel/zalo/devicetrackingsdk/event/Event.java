/*
 * Holds one event's action, timestamp and JSONObject parameters in final fields set by the
 * constructor; getParams returns that same object, so callers can change it.
 */
package com.ralravel.zalo.devicetrackingsdk.event;

import org.json.JSONObject;

public class Event {
	private final String action;
	private final long timestamp;
	private final JSONObject params;

	public Event(String action, long timestamp, JSONObject params) {
		this.action = action;
		this.timestamp = timestamp;
		this.params = params;
	}

	public String getAction() {
		return action;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public JSONObject getParams() {
		return params;
	}
}
