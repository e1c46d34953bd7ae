/*
 * Told whether submitted app user data was accepted. DeviceTracker's submitAppUserData always
 * reports true.
 */
package com.ralravel.zalo.devicetrackingsdk;

public interface AppUserDataCallback {
	void onComplete(boolean success);
}
