/*
 * A pause posts a check on the main-looper Handler CHECK_DELAY ms later, and a resume cancels any
 * pending check; only a check that runs while still paused clears foreground, so only the resume
 * after it posts AppBecameForeground on the EventBus. Lifecycle callbacks and the check all run on
 * the main thread, so the two flags are only touched there.
 */
package com.ralravel.zalo.zalosdk.service;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager;
import com.ralravel.zalo.devicetrackingsdk.eventbus.AppBecameForeground;
import com.ralravel.zalo.zalosdk.core.eventbus.EventBus;
import com.ralravel.zalo.zalosdk.core.log.Log;

import java.lang.ref.WeakReference;

/**
 * Tells when the app comes to the foreground: an activity resumes while none has been resumed for
 * CHECK_DELAY ms, so that moving from one activity to the next does not count. Each resumed
 * activity is also tracked as an opened screen while auto activity tracking is on.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {
	private static final long CHECK_DELAY = 500;

	private static Foreground instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean foreground;
	/**
	 * Starts paused and not foreground, so the first resume always posts the event.
	 */
	private boolean paused = true;

	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			if (paused)
				foreground = false;
		}
	};

	public static synchronized Foreground get(Application application) {
		if (instance == null)
			instance = new Foreground();
		return instance;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		paused = false;
		// Cancels a pending check: for example, a pause at 0 ms and a resume at 300 ms means the
		// check never runs and no event is posted.
		handler.removeCallbacks(check);
		if (!foreground) {
			foreground = true;
			EventBus.getDefault().post(new AppBecameForeground(new WeakReference<Activity>(activity)));
		}

		// Tracking errors are logged, so they cannot stop the lifecycle callback.
		try {
			ZingAnalyticsManager manager = ZingAnalyticsManager.getInstance();
			if (manager.getAutoActivityTracking())
				manager.sendOpenView(activity.getClass().getSimpleName());
		} catch (Exception e) {
			Log.e(e);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		paused = true;
		// Removing first keeps only one check pending, timed from the latest pause.
		handler.removeCallbacks(check);
		handler.postDelayed(check, CHECK_DELAY);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
