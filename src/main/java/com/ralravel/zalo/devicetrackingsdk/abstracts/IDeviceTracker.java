/*
 * Declares a device tracker's operations: submitting an app-user attribute with an
 * AppUserDataCallback, reading device, SDK and ads ids, two with GetInfoListener overloads, the
 * private key, and one returning tracking data as a JSONObject.
 */
package com.ralravel.zalo.devicetrackingsdk.abstracts;

import com.ralravel.zalo.devicetrackingsdk.AppUserDataCallback;
import com.ralravel.zalo.devicetrackingsdk.DeviceTracker;

import org.json.JSONObject;

public interface IDeviceTracker {
	void submitAppUserData(String attribute, String value, String type, String info, AppUserDataCallback callback);

	String getDeviceId();

	String getDeviceId(DeviceTracker.GetInfoListener listener);

	String getSDKId();

	String getPrivateKey();

	String getDeviceId4Ads();

	String getDeviceId4Ads(DeviceTracker.GetInfoListener listener);

	JSONObject prepareTrackingData();
}
