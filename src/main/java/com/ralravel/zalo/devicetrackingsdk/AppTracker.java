/*
 * Fills the IAppTracker slot without doing anything. The constructor takes the tracking parts but
 * keeps none of them.
 */
package com.ralravel.zalo.devicetrackingsdk;

import android.content.Context;

import com.ralravel.zalo.devicetrackingsdk.abstracts.IAppTracker;
import com.ralravel.zalo.devicetrackingsdk.abstracts.IDeviceTracker;
import com.ralravel.zalo.devicetrackingsdk.model.TrackingStorage;

/**
 * Tracks nothing about other installed apps: EventTracker sends an empty app list.
 */
public class AppTracker implements IAppTracker {
	public AppTracker(Context context, TrackingStorage storage, String appId, IDeviceTracker deviceTracker) {
	}
}
