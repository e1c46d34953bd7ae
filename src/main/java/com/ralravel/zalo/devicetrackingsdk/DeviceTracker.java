/*
 * Keeps this device's identity in TrackingStorage. Construction makes sure a device id exists and,
 * when no SDK id is kept, starts one background request for it. generateSDKID posts the app id,
 * device id, package name and version name to the tracking server. A good answer stores the SDK id
 * and key together and posts a sticky HasSDKIdMessage; any failure is logged and leaves storage as
 * it was. The getters read straight from storage, so they see a new SDK id as soon as it is
 * stored.
 */
package com.ralravel.zalo.devicetrackingsdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.ralravel.zalo.devicetrackingsdk.abstracts.IDeviceTracker;
import com.ralravel.zalo.devicetrackingsdk.eventbus.HasSDKIdMessage;
import com.ralravel.zalo.devicetrackingsdk.model.TrackingStorage;
import com.ralravel.zalo.zalosdk.core.eventbus.EventBus;
import com.ralravel.zalo.zalosdk.core.helper.AppInfo;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;

import java.util.UUID;

import org.json.JSONObject;

/**
 * The device id is a random UUID made on first use and kept. The SDK id and its private key come
 * from the tracking server: asked for once at construction when none is kept yet, and again on
 * generateSDKID; each one received is kept and announced with a sticky HasSDKIdMessage.
 */
public class DeviceTracker implements IDeviceTracker {
	/**
	 * Called on the caller's thread, before the getter that takes it returns, with the same value
	 * that getter returns.
	 */
	public interface GetInfoListener {
		void onGetInfo(String info);
	}

	private final Context context;
	private final TrackingStorage storage;
	private final String appId;

	public DeviceTracker(Context context, TrackingStorage storage, String appId) {
		this.context = context;
		this.storage = storage;
		this.appId = appId;

		// Only a missing id is replaced, so the device id stays the same across runs. This must
		// happen before generateSDKID, whose request sends the device id.
		if (storage.getDeviceId() == null)
			storage.setDeviceId(UUID.randomUUID().toString());

		// isEmpty covers both null and an empty stored id.
		if (TextUtils.isEmpty(storage.getSDKId()))
			generateSDKID();
	}

	/**
	 * Asks the tracking server for a new SDK id and private key, on a thread of its own.
	 */
	public void generateSDKID() {
		// Every call starts a new thread and nothing prevents overlap. Two calls in flight each
		// store their own answer, and the one stored last wins.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST, "https://tracking.example/apps/mobile/sdkid");
					request.addParams("pl", "android");
					request.addParams("appId", appId);
					request.addParams("zdId", getDeviceId());
					request.addParams("an", getAn());
					request.addParams("av", getAv());

					JSONObject result = request.getJSON();
					// A null answer or a nonzero error ends the request with nothing stored and no
					// message posted. A missing "error" or "data" key throws and ends up in the
					// catch instead.
					if (result == null || result.getInt("error") != 0)
						return;

					JSONObject data = result.getJSONObject("data");
					// Id and key go into one preferences edit, so they are written together.
					storage.setSDKId(data.getString("sdkId"), data.getString("privateKey"));
					// Sticky, so a subscriber that registers after the id arrives still receives
					// the message.
					EventBus.getDefault().postSticky(new HasSDKIdMessage());
				} catch (Exception e) {
					Log.e(e);
				}
			}
		}).start();
	}

	@Override
	public String getDeviceId() {
		return storage.getDeviceId();
	}

	@Override
	public String getDeviceId(GetInfoListener listener) {
		String deviceId = getDeviceId();
		if (listener != null)
			listener.onGetInfo(deviceId);
		return deviceId;
	}

	@Override
	public String getSDKId() {
		return storage.getSDKId();
	}

	@Override
	public String getPrivateKey() {
		return storage.getPrivateKey();
	}

	/**
	 * There is no advertising id source, so none is known.
	 */
	@Override
	public String getDeviceId4Ads() {
		return null;
	}

	@Override
	public String getDeviceId4Ads(GetInfoListener listener) {
		if (listener != null)
			listener.onGetInfo(null);
		return null;
	}

	/**
	 * Keeps value as the app's user, which the payment checks for.
	 */
	@Override
	public void submitAppUserData(String attribute, String value, String type, String info, AppUserDataCallback callback) {
		// Only value is kept; attribute, type and info are not stored. A later call overwrites the
		// earlier user.
		storage.setAppUser(value);
		if (callback != null)
			callback.onComplete(true);
	}

	public String getAn() {
		return AppInfo.getPackageName(context);
	}

	/**
	 * Returns an empty string when the package info cannot be read, so the SDK id request is still
	 * sent.
	 */
	public String getAv() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e(e);
			return "";
		}
	}

	@Override
	public JSONObject prepareTrackingData() {
		JSONObject data = new JSONObject();
		try {
			data.put("brand", Build.BRAND);
			data.put("model", Build.MODEL);
			data.put("osVersion", Build.VERSION.RELEASE);
			data.put("sdkInt", Build.VERSION.SDK_INT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
}
