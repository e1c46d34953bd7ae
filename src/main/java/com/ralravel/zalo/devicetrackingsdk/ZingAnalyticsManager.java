/*
 * A single shared instance whose init sets up storage, lifecycle and crash services, then builds
 * the device, app and event trackers on a background thread. Calls made before that thread
 * finishes return null or false, queue events in pendingEvents, or write settings into
 * EventTracker's static fields, which the thread applies right after building the event tracker.
 * init must come first; most methods throw InitializedException otherwise. The event helpers build
 * a string map and go through addEvent(String, Map).
 */
package com.ralravel.zalo.devicetrackingsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralravel.zalo.devicetrackingsdk.abstracts.IAppTracker;
import com.ralravel.zalo.devicetrackingsdk.abstracts.IDeviceTracker;
import com.ralravel.zalo.devicetrackingsdk.abstracts.IDeviceTracking;
import com.ralravel.zalo.devicetrackingsdk.abstracts.IEventTracker;
import com.ralravel.zalo.devicetrackingsdk.event.Event;
import com.ralravel.zalo.devicetrackingsdk.model.TrackingStorage;
import com.ralravel.zalo.zalosdk.core.exception.InitializedException;
import com.ralravel.zalo.zalosdk.core.helper.Utils;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.service.AppLifeCycleMonitorService;
import com.ralravel.zalo.zalosdk.service.CatchExceptionService;
import com.ralravel.zalo.zalosdk.service.Foreground;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZingAnalyticsManager implements IDeviceTracking {
	public static final int REQUEST_CODE_READ_PHONE_STATE = 101;
	private static ZingAnalyticsManager manager;
	private boolean bIsInitialized = false;
	/**
	 * Volatile because the tracker-building thread writes it and callers on other threads read it.
	 */
	private volatile boolean bIsTrackingInitialized = false;

	private IAppTracker appTracker;
	private IDeviceTracker deviceTracker;
	private IEventTracker eventTracker;
	private TrackingStorage mStorage = null;
	boolean isStartTracking = false;
	boolean zaAutoActivityTracking = true;

	Application app;

	/**
	 * Each entry is {name, Long timestamp, params map}; entries wait until the first addEvent call
	 * after tracking is ready.
	 */
	private List<Object[]> pendingEvents = new ArrayList<Object[]>();
	String appId;

	/**
	 * Creates the instance on first call; later calls return the same object until finalize clears
	 * it.
	 */
	public static ZingAnalyticsManager getInstance() {
		if (manager == null) {
			manager = new ZingAnalyticsManager();
		}
		return manager;
	}

	/**
	 * A second call returns at once, even with a different appId. An empty appId or null app
	 * throws before any state is set.
	 */
	public ZingAnalyticsManager init(Application app, String zaAppId) {
		if (bIsInitialized) {
			return this;
		}

		if (TextUtils.isEmpty(zaAppId) || app == null) {
			throw new RuntimeException("Missing appID or Application");
		}

		Log.initLogger();

		this.appId = zaAppId;

		this.app = app;

		mStorage = new TrackingStorage(this.app.getApplicationContext());

		bIsInitialized = true;
		boolean configCrashTracking = true;
		try {
			ApplicationInfo ai = this.app.getPackageManager().getApplicationInfo(this.app.getPackageName(), PackageManager.GET_META_DATA);

			Bundle bundle = ai.metaData;

			// Crash tracking defaults to on; a manifest meta-data boolean "configCrashTracking"
			// set to false turns it off, and a missing meta-data bundle throws inside the try and
			// keeps the default.
			if (bundle.containsKey("configCrashTracking")) {
				configCrashTracking = bundle.getBoolean("configCrashTracking");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		AppLifeCycleMonitorService.Instance.setApplication(this.app).start();
		if (configCrashTracking)
			CatchExceptionService.Instance.start();
		startTracking();

		return this;
	}

	@Override
	public void finalize() {
		manager = null;
	}

	public DeviceTracker getDeviceTracker() {
		return (DeviceTracker) this.deviceTracker;
	}

	/**
	 * isStartTracking lets this run once; the trackers are built off the caller's thread, and the
	 * volatile flag is set last so callers see them only once they exist.
	 */
	private void startTracking() {
		if (isStartTracking)
			return;

		final Context ctx = this.app.getApplicationContext();

		isStartTracking = true;

		new Thread(new Runnable() {

			@Override
			public void run() {
				if (!checkTrackingInitialize()) {
					deviceTracker = new DeviceTracker(ctx, mStorage, appId);
					appTracker = new AppTracker(ctx, mStorage, appId, deviceTracker);
					eventTracker = new EventTracker(ctx, mStorage, deviceTracker, appId);
					// Applies settings saved before the trackers existed; the event tracker's
					// setters still cap short intervals at 10 seconds.
					eventTracker.setMaxEventsStored(EventTracker.tempMaxEventStored);
					eventTracker.setDispatchEventsInterval(EventTracker.tempDipatchEventsInterval);
					eventTracker.setStoreEventsInterval(EventTracker.tempStoreEventsInterval);
				}
				bIsTrackingInitialized = true;
			}
		}).start();
	}

	private void checkInitialize() {
		if (!bIsInitialized) {
			throw new InitializedException();
		}
	}

	private boolean checkTrackingInitialize() {
		return bIsTrackingInitialized;
	}

	/**
	 * Before the trackers exist the callback reports false at once instead of waiting.
	 */
	@Override
	public void submitAppUserData(String attribute, String value, String type, String info, AppUserDataCallback callback) {
		checkInitialize();
		if (checkTrackingInitialize())
			deviceTracker.submitAppUserData(attribute, value, type, info, callback);
		else if (callback != null)
			callback.onComplete(false);
	}

	@Override
	public String getVersion() {
		// Before init there is no storage, so a fixed version string is returned.
		if (mStorage == null)
			return "1.1.0826";
		return mStorage.getSDKVersion();
	}

	@Override
	public String getDeviceId() {
		checkInitialize();
		if (checkTrackingInitialize())
			return deviceTracker.getDeviceId();
		else
			return null;
	}

	public void requestPermission(Activity activity) {

	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	@Override
	public String getDeviceId(DeviceTracker.GetInfoListener listener) {
		checkInitialize();
		if (checkTrackingInitialize())
			return deviceTracker.getDeviceId(listener);
		return null;

	}

	@Override
	public void sendOpenView(String screenName) {
		long ts = System.currentTimeMillis();
		Map<String, String> map = new HashMap<String, String>();
		// Stored under "name", so prepareEventData also copies the screen name to the event's
		// top-level name.
		map.put("name", screenName);
		map.put("ts", String.valueOf(ts));
		addEvent("start_screen", map);
	}

	@Override
	public void addException(String exceptionType, String exceptionContent, String stackTrace, String appCode) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", exceptionType);
		map.put("message", exceptionContent);
		map.put("reason", stackTrace);
		map.put("stack_trace", appCode);
		map.put("app_exception", "true");

		addEvent("crash_log", map);
	}

	@Override
	public void addEvent(String action, String category, String label, long value) {
		Map<String, String> map = new HashMap<String, String>();

		// The value is sent as a decimal string, so 42 becomes "42".
		map.put("category", category);
		map.put("label", label);
		map.put("value", value + "");
		addEvent(action, map);
	}

	@Override
	public void onResume(Activity activity) {
		if (!Utils.belowSandwich()) {
			return;
		}
		Foreground.get(this.app).onActivityResumed(activity);
	}

	@Override
	public void onPause(Activity activity) {
		if (!Utils.belowSandwich()) {
			return;
		}
		Foreground.get(this.app).onActivityPaused(activity);
	}

	@Override
	public void addEvent(String name, Map<String, String> params) {
		checkInitialize();
		if (checkTrackingInitialize()) {
			try {
				// flush events queued before tracking was ready
				if (pendingEvents.size() <= 0)
					throw new Exception();
				for (Object[] pendingEvent : pendingEvents) {
					if (pendingEvent.length != 3) {
						continue;
					}
					eventTracker.addEvent((String) pendingEvent[0], (Long) pendingEvent[1], (Map<String, String>) pendingEvent[2]);
				}
				pendingEvents.removeAll(pendingEvents);
			} catch (Exception ex) {
			}
			eventTracker.addEvent(name, System.currentTimeMillis(), params);
		} else {
			Object[] pendingEvent = new Object[3];
			pendingEvent[0] = name;
			pendingEvent[1] = System.currentTimeMillis();
			pendingEvent[2] = params;
			pendingEvents.add(pendingEvent);
		}
	}

	@Override
	public void setMaxEventsStored(int count) {
		checkInitialize();
		// Before the trackers exist the value goes into EventTracker's static field, which the
		// startTracking thread reads after construction.
		if (checkTrackingInitialize()) {
			eventTracker.setMaxEventsStored(count);
		} else {
			EventTracker.tempMaxEventStored = count;
		}
	}

	@Override
	public void setDispatchEventsInterval(long millisecond) {
		checkInitialize();
		if (checkTrackingInitialize()) {
			eventTracker.setDispatchEventsInterval(millisecond);
		} else {
			EventTracker.tempDipatchEventsInterval = millisecond;
		}
	}

	@Override
	public void setStoreEventsInterval(long millisecond) {
		checkInitialize();
		if (checkTrackingInitialize()) {
			eventTracker.setStoreEventsInterval(millisecond);
		} else {
			EventTracker.tempStoreEventsInterval = millisecond;
		}
	}

	@Override
	public void dispatchEvents() {
		// Before the trackers exist, dispatch and store requests are dropped, not queued.
		checkInitialize();
		if (checkTrackingInitialize()) {
			eventTracker.dispatchEvents();
		}
	}

	@Override
	public void storeEvents() {
		checkInitialize();
		if (checkTrackingInitialize()) {
			eventTracker.storeEvents();
		}
	}

	public TrackingStorage getStorage() {
		checkInitialize();
		return mStorage;
	}

	/**
	 * Skips the handler queue and saves at once through pushCrashAppLog; before tracking is ready
	 * the event is dropped, not queued.
	 */
	public void forceAddEvent(String name, Map<String, String> params) {
		checkInitialize();
		if (checkTrackingInitialize()) {
			((EventTracker) eventTracker).pushCrashAppLog(new Event(name, System.currentTimeMillis(), Utils.mapToJSONObject(params)));
		}
	}

	public void setAutoActivityTracking(boolean auto) {
		this.zaAutoActivityTracking = auto;
	}

	public boolean getAutoActivityTracking() {
		return this.zaAutoActivityTracking;
	}
	
	public void requestNewSDKID() {
		checkInitialize();
		if (checkTrackingInitialize())
			((DeviceTracker)this.deviceTracker).generateSDKID();
	}

	public String getSDKId() {
		checkInitialize();
		if (checkTrackingInitialize()) {
			return deviceTracker.getSDKId();
		}
		return null;
	}

	public String getPrivateKey() {
		checkInitialize();
		if (checkTrackingInitialize()) {
			return deviceTracker.getPrivateKey();
		}
		return null;
	}

	@Override
	public String getDeviceId4Ads() {
		checkInitialize();
		if (checkTrackingInitialize())
			return deviceTracker.getDeviceId4Ads();
		else
			return null;

	}

	@Override
	public String getDeviceId4Ads(DeviceTracker.GetInfoListener listener) {
		checkInitialize();
		if (checkTrackingInitialize())
			return deviceTracker.getDeviceId4Ads(listener);
		return null;

	}

}
