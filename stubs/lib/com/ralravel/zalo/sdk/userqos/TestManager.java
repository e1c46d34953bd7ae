/*
 * Stand-in for the optional UserQOS library's TestManager, not part of the SDK: it keeps the ids
 * it is given and logs them when started.
 */
package com.ralravel.zalo.sdk.userqos;

import android.content.Context;

import com.ralravel.zalo.sdk.userqos.util.Log;

public class TestManager {

	private static final TestManager INSTANCE = new TestManager();

	private String appId;
	private String deviceId;
	private String sdkId;
	private String oauthCode;
	private String user;

	public static TestManager shareInstance() {
		return INSTANCE;
	}

	public void init(Context context, String appId) {
		this.appId = appId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setSdkId(String sdkId) {
		this.sdkId = sdkId;
	}

	public void setOauthCode(String oauthCode) {
		this.oauthCode = oauthCode;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void start() {
		Log.i("started for app " + appId + ", device " + deviceId + ", sdk " + sdkId + ", user " + user
				+ (oauthCode == null || oauthCode.isEmpty() ? "" : ", logged in"));
	}
}
