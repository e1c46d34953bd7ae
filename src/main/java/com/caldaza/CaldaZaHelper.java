/*
 * Keeps one static overlay view tied to the activity it was made for. Every public method goes
 * through overlay(), which drops an overlay whose activity is no longer CaldaZaSDK.activity; only
 * showFloatButton and notifyFloatButton may make a new one. The notification flag is kept here and
 * passed to CaldaZaOverlayView separately from any overlay instance.
 */
package com.caldaza;

import android.app.Activity;

import com.caldaza.gui.floatbutton.CaldaZaOverlayView;
import com.caldaza.utils.FloatButtonTimerHelper;
import com.caldaza.utils.Utils;

/**
 * The float button over the game activity (CaldaZaSDK.activity), made when it is first shown and
 * only where the app may draw over other apps. Main thread only.
 */
public final class CaldaZaHelper {

    private static CaldaZaOverlayView overlay;
    private static Activity overlayActivity;
    private static boolean showingNotiFloatButton;

    private CaldaZaHelper() {
    }

    /**
     * With create false, this only reports a current overlay. An overlay made for an older
     * activity is dismissed and never reused. Nothing is made without an activity or without
     * permission to draw over other apps, so callers must handle null.
     */
    private static CaldaZaOverlayView overlay(boolean create) {
        Activity activity = CaldaZaSDK.activity;
        if (overlay != null && overlayActivity != activity) {
            overlay.dismiss();
            overlay = null;
        }
        if (overlay == null && create && activity != null && Utils.canDrawOverApp(activity)) {
            overlay = new CaldaZaOverlayView(activity);
            overlayActivity = activity;
        }
        return overlay;
    }

    public static void hideFloatButton() {
        if (overlay(false) != null) {
            overlay.hide();
        }
    }

    /** Not while the hello banner is up. */
    public static void showFloatButton(boolean moveToCenter, boolean isShowingHello) {
        if (isShowingHello || overlay(true) == null) {
            return;
        }
        // The overlay is told whether the timer already runs. The timer is started again whenever
        // it is enabled for this activity.
        overlay.show(FloatButtonTimerHelper.isRuningTimer(), moveToCenter);
        if (FloatButtonTimerHelper.isEnableFloatButtonTimer(overlayActivity)) {
            overlay.startTimer();
        }
    }

    public static boolean isShowingFloatButton() {
        return overlay(false) != null && overlay.isShowing();
    }

    public static boolean isStartShowMiniMenu() {
        return CaldaZaOverlayView.isStartShowMenu();
    }

    public static void notifyFloatButton() {
        // This can create the overlay without showing it, just to call viberate on it.
        if (overlay(true) != null) {
            overlay.viberate();
        }
    }

    public static void showTimer() {
        if (overlay(false) != null) {
            overlay.startTimer();
        }
    }

    public static void updateFloatButtonMenu() {
        if (overlay(false) != null) {
            overlay.updateMenu();
        }
    }

    public static boolean isShowingNotiFloatButton() {
        return showingNotiFloatButton;
    }

    public static void showNotiFloatButton() {
        showingNotiFloatButton = true;
        // Only the show side passes the flag to CaldaZaOverlayView; hideNotiFloatButton clears the
        // local flag alone.
        CaldaZaOverlayView.setNtf(true);
    }

    public static void hideNotiFloatButton() {
        showingNotiFloatButton = false;
    }
}
