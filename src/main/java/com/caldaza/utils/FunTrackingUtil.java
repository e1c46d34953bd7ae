/*
 * Sends named events with optional parameter maps to AppsFlyer, and wraps every call so that a
 * tracking failure never reaches the caller. Building the singleton saves a session start time
 * under "start_session". trackSession saves a new one after it sends a session length. getInstance
 * must therefore run once before the first session is measured.
 */
package com.caldaza.utils;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.caldaza.CaldaZaSDK;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Attribution events, sent through AppsFlyer. Also marks when a session starts ("start_session"):
 * at the first use in the process and again when a session has been tracked as ended.
 */
public final class FunTrackingUtil {

    private static final String TAG = "FunTrackingUtil";
    private static FunTrackingUtil INSTANCE;

    private FunTrackingUtil() {
        try {
            // Uses the SDK's application context because no context is passed in. If that call
            // fails, the error is only printed and no start time is saved.
            Preference.save(CaldaZaSDK.getApplicationContext(), "start_session", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * synchronized, so two threads cannot both build an instance and save two start times.
     */
    public static synchronized FunTrackingUtil getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FunTrackingUtil();
        }
        return INSTANCE;
    }

    private void track(Context context, String eventName, Map<String, Object> values) {
        try {
            // With a null context the event is dropped silently and never reaches AppsFlyer.
            if (context != null) {
                AppsFlyerLib.getInstance().trackEvent(context, eventName, values);
            }
        } catch (Exception e) {
            Log.e(TAG, "track " + eventName, e);
        }
    }

    public String getAppsflyerId(Context context) {
        try {
            // Returns null when AppsFlyer throws, so callers must handle a missing id.
            return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void trackOpenFormLogin(Context context) {
        track(context, "ft_form_login_opened", null);
    }

    public void trackLoadTime(Context context, long loadTime) {
        // Sends a single parameter named "time". Its unit is whatever the caller measured.
        track(context, "ft_load_time", Collections.<String, Object>singletonMap("time", loadTime));
    }

    public void trackingLogout(Context context) {
        track(context, "ft_logout", null);
    }

    public void trackOpenDashboard(Context context) {
        track(context, "open_dashboard", null);
    }

    public void trackOpenFormPayment(Context context) {
        track(context, "ft_payment_opened", null);
    }

    public void trackLoginSuccess(Context context) {
        track(context, "af_login", null);
    }

    public void trackPaymentSuccess(Context context, Map<String, Object> values) {
        track(context, "af_purchase", values);
    }

    public void trackSession(Context context, long duration) {
        // The duration is sent first, then the saved start is reset to now, so the next session is
        // measured from this moment. With a null context neither step happens.
        track(context, "ft_session", Collections.<String, Object>singletonMap("duration", duration));
        if (context != null) {
            Preference.save(context, "start_session", System.currentTimeMillis());
        }
    }

    public void trackRegisterSuccess(Context context, String method) {
        track(context, "af_complete_registration", Collections.<String, Object>singletonMap("af_registration_method", method));
    }

    public void trackLoginSuccessFromWeb(Context context, String registerName) {
        track(context, "ft_login_web", Collections.<String, Object>singletonMap("register_name", registerName));
    }

    /**
     * The caller chooses the event name, unlike the fixed names in the other methods.
     */
    public void trackLoginClick(Context context, String eventName, HashMap<String, Object> values) {
        track(context, eventName, values);
    }
}
