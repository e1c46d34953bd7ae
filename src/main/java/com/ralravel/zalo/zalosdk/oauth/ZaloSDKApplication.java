/*
 * Starts the SDK when the app starts, either as the app's Application subclass through onCreate or
 * through wrap for apps that keep their own Application. init works in a fixed order: logging and
 * resource sync, manifest meta-data read into static fields, an event-bus handler registered,
 * analytics and the SDK initialized, a reflective payment retry, then optional UserQOS startup.
 * The static config fields are shared with the getters and with the nested handler, which reads
 * sender_id later. Optional modules are reached through reflection or guarded by
 * NoClassDefFoundError, so when they are absent this is logged and startup continues.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Method;

import com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager;
import com.ralravel.zalo.devicetrackingsdk.eventbus.AppBecameForeground;
import com.ralravel.zalo.devicetrackingsdk.eventbus.HasSDKIdMessage;
import com.ralravel.zalo.sdk.userqos.TestManager;
import com.ralravel.zalo.zalosdk.core.eventbus.EventBus;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.resource.SyncR;

public class ZaloSDKApplication extends Application {

	/**
	 * Set only from the "appID" meta-data; if parsing fails it keeps its default of 0, and
	 * analytics and UserQOS then receive "0".
	 */
	protected static long appID;
	private static boolean configOffSuccessDialog = false;
	private static boolean configFullScreen = true;
	protected static String facebookAppID = "";
	private static String sender_id = "";
	private static boolean zuqEnabled = true;
	private static EventMessageHandler eventMessageHandler;

	public static boolean isConfigOffSuccessDialog() {
		return configOffSuccessDialog;
	}

	public static boolean isConfigFullScreen() {
		return configFullScreen;
	}

	@Override
	public void onCreate() { 

		super.onCreate();
		init(this);
	}

	public static void wrap(Application app) {
		init(app);
	}

	private static void init(Application app) {
		// Points ZaloOAuth.Instance at the same object as ZaloSDK.Instance, so both names share
		// one SDK instance.
		ZaloOAuth.Instance = ZaloSDK.Instance;
		Log.initLogger(); 

		SyncR.syncR();

		// Must run before the steps below, which read appID, zuqEnabled and, later through the
		// handler, sender_id.
		loadConfiguration(app);

		eventMessageHandler = new EventMessageHandler(app);
		EventBus.getDefault().registerSticky(eventMessageHandler);

		ZingAnalyticsManager analyticsManager = ZingAnalyticsManager.getInstance();
		analyticsManager.init(app, String.valueOf(appID)).getStorage().setSDKVersion(ZaloSDK.Instance.getVersion());
		ZaloSDK.Instance.initialize(app);

		
		retryGoogleInAppBilling(app);

		// Load AsyncTask on the main thread so its handler is bound to the main looper on old platforms
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				Class.forName("android.os.AsyncTask");
			}
		} catch (final ClassNotFoundException e) {
			e.printStackTrace();
		}

		// zuqEnabled defaults to true, so UserQOS starts unless the manifest sets it to false.
		if (zuqEnabled) {

			// UserQOS is an optional library; it may be missing at runtime
			try {
				com.ralravel.zalo.sdk.userqos.util.Log.setLogLevel(Log.getLogLevel());
				TestManager testManager = TestManager.shareInstance();
				testManager.init(app, String.valueOf(appID)); 
				// The device and SDK ids may not exist yet at this point; onEvent(HasSDKIdMessage)
				// pushes them to TestManager again once the SDK id arrives.
				testManager.setDeviceId(analyticsManager.getDeviceId());
				testManager.setSdkId(analyticsManager.getSDKId());
				testManager.setOauthCode(ZaloSDK.Instance.getOAuthCode());
				testManager.setUser(String.valueOf(ZaloSDK.Instance.getZaloId()));
				testManager.start();
			} catch (NoClassDefFoundError e) {
				Log.w("UserQOS not found.");
			}
		}
	}

	private static void loadConfiguration(Application app) {
		try {
			PackageManager packageManager = app.getPackageManager();
			Bundle metaData = packageManager.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// A manifest value "12345" gives appID 12345. A missing or non-string key, or absent
			// meta-data, throws here; the generic catch below then skips every key read after it.
			appID = Long.parseLong((String) metaData.get("appID"));

			if (metaData.containsKey("configOffSuccessDialog")) {
				// The value is unboxed from a Boolean cast, so a non-boolean value throws and ends
				// loading early, like a bad appID.
				configOffSuccessDialog = (Boolean) metaData.get("configOffSuccessDialog");
			}

			if (metaData.containsKey("configFullScreen")) {
				configFullScreen = (Boolean) metaData.get("configFullScreen");
			}

			if (metaData.containsKey("com.facebook.sdk.ApplicationId")) {
				facebookAppID = metaData.getString("com.facebook.sdk.ApplicationId");
			}
			if (metaData.containsKey("senderId")) {
				sender_id = metaData.getString("senderId");
			}

			if (metaData.containsKey("zuqEnabled")) {
				// getBoolean returns the default true when the stored value is not a boolean.
				zuqEnabled = metaData.getBoolean("zuqEnabled", true);
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static String getFacebookAppId() {
		return facebookAppID;
	}

	
	// The payment module is optional, so it is reached through reflection
	private static void retryGoogleInAppBilling(Context context) {
		Method globalPaymentMethod;
		try {
			Log.i("retryGoogleInAppBilling 0000");
			// Any failure, including a missing payment class or method, is caught and logged.
			// Passing null to invoke works because the target is a static method.
			Class<?> globalPaymentClass = Class.forName("com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService");
			globalPaymentMethod = globalPaymentClass.getMethod("retryGoogleInAppBilling", Context.class);

			globalPaymentMethod.invoke(null, context);
			Log.i("retryGoogleInAppBilling succ");
		} catch (Exception e) {
			Log.i("retryGoogleInAppBilling error");
			e.printStackTrace();
		}
	}

	/**
	 * EventBus delivers AppBecameForeground and HasSDKIdMessage events to these methods by their
	 * parameter type. context is the Application given to init.
	 */
	static class EventMessageHandler {

		Context context;

		EventMessageHandler(Context context) {
			this.context = context;
		}

		
		public void onEventMainThread(AppBecameForeground evt) {
			try {
				// The activity is held by a weak reference; if it has already been collected,
				// nothing is done.
				Activity activity = evt.getActivity().get();
				if (activity == null) {
					return;
				}

				SharedPreferences sp = activity.getSharedPreferences("zacPref", Context.MODE_PRIVATE);
				// The payment info task runs only when the "isUsePayment" flag in "zacPref" is
				// true; it defaults to false.
				boolean isUsePayment = sp.getBoolean("isUsePayment", false);
				if (isUsePayment) {
					Method globalPaymentMethod;
					try {
						Log.i("exeGetPaymentInfoTask 0000");
						Class<?> globalPaymentClass = Class.forName("com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService");
						globalPaymentMethod = globalPaymentClass.getMethod("exeGetPaymentInfoTask", Context.class);

						// The stored application context is passed, not the foreground activity.
						globalPaymentMethod.invoke(null, context);
						Log.i("exeGetPaymentInfoTask succ");
					} catch (Exception e) {
						Log.i("exeGetPaymentInfoTask error");
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				Log.e(e);
			}
		}

		
		public void onEvent(HasSDKIdMessage evt) {
			// Push registration happens only when the "senderId" meta-data was present and
			// non-empty.
			if (!TextUtils.isEmpty(sender_id)) {
				ZaloSDK.Instance.registerForPushNotification(context, sender_id, null);
			}

			try {
				// zuqEnabled is not checked here; the NoClassDefFoundError catch handles the case
				// where the UserQOS library is missing.
				TestManager testManager = TestManager.shareInstance();
				ZingAnalyticsManager analyticsManager = ZingAnalyticsManager.getInstance();
				testManager.setDeviceId(analyticsManager.getDeviceId());
				testManager.setSdkId(analyticsManager.getSDKId());
			} catch (NoClassDefFoundError e) {
				Log.w("UserQOS not found.");
			}
		}
	}

}
