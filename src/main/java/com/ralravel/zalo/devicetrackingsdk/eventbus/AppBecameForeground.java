/*
 * Holds an Activity only through a WeakReference, so this object does not keep the Activity alive;
 * get() may give null.
 */
package com.ralravel.zalo.devicetrackingsdk.eventbus;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class AppBecameForeground {
	private final WeakReference<Activity> activity;

	public AppBecameForeground(WeakReference<Activity> activity) {
		this.activity = activity;
	}

	public WeakReference<Activity> getActivity() {
		return activity;
	}
}
