/*
 * start installs, once per process, a default uncaught-exception handler that wraps whatever
 * handler was there: it builds the crash map from the throwable and its printed stack trace, and
 * only after logging does it pass the same thread and throwable on.
 */
package com.ralravel.zalo.zalosdk.service;

import com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager;
import com.ralravel.zalo.devicetrackingsdk.eventbus.UncaughtExceptionMessage;
import com.ralravel.zalo.zalosdk.core.eventbus.EventBus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Records an uncaught exception as a crash_log event, saved at once, and announces it with an
 * UncaughtExceptionMessage; the handler installed before then gets the exception as usual.
 */
public enum CatchExceptionService {
	Instance;

	private boolean started;

	public synchronized void start() {
		if (started)
			return;
		// Set before installing, so a second start cannot wrap the new handler around itself and
		// log each crash twice.
		started = true;

		// Captured before it is replaced, so the crash still reaches it afterwards.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					StringWriter stackTrace = new StringWriter();
					ex.printStackTrace(new PrintWriter(stackTrace));

					Map<String, String> map = new HashMap<String, String>();
					map.put("name", ex.getClass().getName());
					map.put("message", ex.getMessage());
					// String.valueOf turns a missing cause into the text "null" rather than a null
					// value.
					map.put("reason", String.valueOf(ex.getCause()));
					map.put("stack_trace", stackTrace.toString());
					ZingAnalyticsManager.getInstance().forceAddEvent("crash_log", map);

					EventBus.getDefault().post(new UncaughtExceptionMessage());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (previous != null)
					previous.uncaughtException(thread, ex);
			}
		});
	}
}
