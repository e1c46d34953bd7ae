/*
 * Stand-in for Google Analytics' tracker (com.google.android.gms.analytics), with the one call the
 * SDK makes: the event goes to the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

public class Tracker {

    public void sendEvent(String category, String action, String label, long value) {
        Log.i("Analytics", "event " + category + "/" + action + "/" + label + " " + value);
    }
}
