/*
 * Declares adding an event with a given timestamp and string map, event limit and interval
 * settings, and dispatch and store calls.
 */
package com.ralravel.zalo.devicetrackingsdk.abstracts;

import java.util.Map;

public interface IEventTracker {
	void addEvent(String action, long timestamp, Map<String, String> params);

	void setMaxEventsStored(int count);

	void setDispatchEventsInterval(long millisecond);

	void setStoreEventsInterval(long millisecond);

	void dispatchEvents();

	void storeEvents();
}
