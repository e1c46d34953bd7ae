/*
 * Declares a tracking API: app-user data submission, the version, device and ads ids with
 * GetInfoListener overloads, screen views, exceptions, events as action/category/label/value or as
 * a name with string parameters, Activity resume and pause hooks, and the event-store settings and
 * dispatch and store calls also found on IEventTracker, whose addEvent also takes a timestamp.
 */
package com.ralravel.zalo.devicetrackingsdk.abstracts;

import android.app.Activity;

import com.ralravel.zalo.devicetrackingsdk.AppUserDataCallback;
import com.ralravel.zalo.devicetrackingsdk.DeviceTracker;

import java.util.Map;

public interface IDeviceTracking {
	void submitAppUserData(String attribute, String value, String type, String info, AppUserDataCallback callback);

	String getVersion();

	String getDeviceId();

	String getDeviceId(DeviceTracker.GetInfoListener listener);

	void sendOpenView(String screenName);

	void addException(String exceptionType, String exceptionContent, String stackTrace, String appCode);

	void addEvent(String action, String category, String label, long value);

	void onResume(Activity activity);

	void onPause(Activity activity);

	void addEvent(String name, Map<String, String> params);

	void setMaxEventsStored(int count);

	void setDispatchEventsInterval(long millisecond);

	void setStoreEventsInterval(long millisecond);

	void dispatchEvents();

	void storeEvents();

	String getDeviceId4Ads();

	String getDeviceId4Ads(DeviceTracker.GetInfoListener listener);
}
