/*
 * Enum singleton; setApplication must be called before start, because start reads the stored
 * application to register the shared Foreground instance.
 */
package com.ralravel.zalo.zalosdk.service;

import android.app.Application;
import android.os.Build;

/**
 * Registers Foreground for the activity lifecycle, once. Below API 14 the host forwards
 * onResume/onPause through ZingAnalyticsManager instead.
 */
public enum AppLifeCycleMonitorService {
	Instance;

	private Application application;
	private boolean started;

	public AppLifeCycleMonitorService setApplication(Application application) {
		this.application = application;
		return this;
	}

	public synchronized void start() {
		// started is set only after registering, so on older versions every call returns early and
		// nothing is ever registered.
		if (started || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return;

		application.registerActivityLifecycleCallbacks(Foreground.get(application));
		started = true;
	}
}
