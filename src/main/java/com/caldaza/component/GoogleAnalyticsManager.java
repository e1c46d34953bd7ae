/*
 * Sends analytics events through one shared Tracker.
 */
package com.caldaza.component;

import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsManager {

    private static GoogleAnalyticsManager INSTANCE;

    private final Tracker tracker = new Tracker();

    private GoogleAnalyticsManager() {
    }

    public static synchronized GoogleAnalyticsManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GoogleAnalyticsManager();
        }
        return INSTANCE;
    }

    public void trackEvent(String category, String action, String label, long value) {
        try {
            // Any exception from the tracker is printed and dropped, so tracking errors do not
            // reach the caller.
            tracker.sendEvent(category, action, label, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
