/*
 * Drives the floating button overlay in Robolectric the way the SDK does. setUp installs a
 * six-item menu in which item 3 is left out of the horizontal menu, and it clears the static
 * running-timer flag. start() builds and shows the overlay. The helpers find its windows through
 * WindowManagerGlobal and feed touch events into the gesture window. Work the overlay posts only
 * runs when idle advances the main looper, so each step is followed by an idle before its effect
 * is asserted.
 */
package com.caldaza.gui.floatbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.caldaza.R;
import com.caldaza.component.GameConfigManager;
import com.caldaza.gui.CountdownChronometer;
import com.caldaza.model.MobMenu;
import com.caldaza.model.TimerData;
import com.caldaza.utils.FloatButtonTimerHelper;
import com.caldaza.utils.NotificationUtils;
import com.caldaza.utils.Preference;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FloatButtonTest {

    private Activity activity;
    private CaldaZaOverlayView overlay;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through its lifecycle up to visible, so the overlay has a
        // running host to add its windows to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONArray menu = new JSONArray();
        for (int id = 1; id <= 6; id++) {
            // Each action is itself a JSON string stored as a value. With horizontal_show false
            // only for id 3, five items are shown, which is why the tap test sees a row of four
            // and a row of one.
            menu.put(new JSONObject().put("id", id).put("horizontal_show", id != 3).put("horizontal_title", "item" + id)
                    .put("action", new JSONObject().put("command", "cmd" + id).put("param", "p" + id).toString()));
        }
        // GameConfigManager is a singleton, so every setUp replaces whatever menu the previous
        // test left, including the five-item menu built in the last test.
        GameConfigManager.getInstance().setMobMenu(MobMenu.parse(menu.toString()));
        // The running-timer flag is static and show() is given its value, so resetting it keeps
        // one test's timer state out of the next.
        FloatButtonTimerHelper.setisRuningTimer(false);
    }

    /** As the SDK shows it: built, laid out, shown recentred, timers started when enabled. */
    private void start() {
        overlay = new CaldaZaOverlayView(activity);
        // Runs what construction posted before show() is called.
        idle(0);
        overlay.show(FloatButtonTimerHelper.isRuningTimer(), true);
        // Timers start only when they are enabled in storage, which is why the server timer test
        // calls enableFloatButtonTimer before start().
        if (FloatButtonTimerHelper.isEnableFloatButtonTimer(activity)) {
            overlay.startTimer();
        }
        idle(0);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The window holding the view id; 0 is the gesture window (the one not full-screen). */
    private static View window(int id) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // For id 0 the first root whose width is not MATCH_PARENT wins. For any other id the
            // first root containing that view wins. With no match it returns null, and
            // visibility() and touch() then throw NullPointerException.
            if (id == 0 ? root.getLayoutParams().width != WindowManager.LayoutParams.MATCH_PARENT : root.findViewById(id) != null) {
                return root;
            }
        }
        return null;
    }

    private static int visibility(int id) {
        return window(id).findViewById(id).getVisibility();
    }

    private static void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are relative to the gesture window, and down time and event time are both
        // the current uptime.
        window(0).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        // A single MOVE makes the button jump straight to the end point.
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
        // The 500 ms idle lets the work posted after release finish before the position is read,
        // such as the move that leaves x at 320 - 50 in the dismiss test.
        idle(500);
    }

    private static void tap() {
        // Uses the same point the drags start from.
        touch(MotionEvent.ACTION_DOWN, 10, 250);
        touch(MotionEvent.ACTION_UP, 10, 250);
        // One second of looper time lets the menu window finish showing before the tests inspect
        // it.
        idle(1000);
    }

    @Test
    public void showsAndHidesWithTheBadgeFollowingNotifications() {
        start();
        assertTrue(overlay.isShowing());
        assertEquals(View.VISIBLE, window(0).getVisibility());
        // With no notification stored, the badge is GONE.
        assertEquals(View.GONE, visibility(R.id.img_float_ntf));

        NotificationUtils.addNtf(activity, 2);
        // The badge is not refreshed when the notification is added; calling show() again is what
        // brings it to VISIBLE.
        overlay.show(false, false);
        assertEquals(View.VISIBLE, visibility(R.id.img_float_ntf));

        overlay.hide();
        assertFalse(overlay.isShowing());
        // hide() leaves the window attached but GONE, so window(0) still finds it.
        assertEquals(View.GONE, window(0).getVisibility());
    }

    @Test
    public void tapOpensTheMenuInRowsOfFourAndAnItemBroadcastsItsCommand() {
        // The notification for id 2 is stored before start(), so item 2's row shows its badge
        // while item 1's does not.
        NotificationUtils.addNtf(activity, 2);
        final List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast is recorded as category then data. Clicking item 6 gives "cmd6
                // p6", so the command travels as the category and the param as the data.
                received.add(intent.getStringExtra("category") + " " + intent.getStringExtra("data"));
            }
        }, new IntentFilter("com.caldaza.broadcast"));
        start();
        tap();

        assertEquals(View.VISIBLE, window(R.id.layout_menu).getVisibility());
        ViewGroup rows = window(R.id.layout_menu).findViewById(R.id.layout_menu);
        // The five shown items make one row of four and one row of one.
        assertEquals(2, rows.getChildCount());
        ViewGroup first = (ViewGroup) rows.getChildAt(0);
        ViewGroup second = (ViewGroup) rows.getChildAt(1);
        assertEquals(4, first.getChildCount());
        assertEquals(1, second.getChildCount());
        assertEquals("item1", ((TextView) first.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Child 2 of the first row is item4 because item3 is left out.
        assertEquals("item4", ((TextView) first.getChildAt(2).findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, first.getChildAt(0).findViewById(R.id.img_notification).getVisibility());
        assertEquals(View.VISIBLE, first.getChildAt(1).findViewById(R.id.img_notification).getVisibility());

        second.getChildAt(0).performClick();
        idle(1000);
        assertEquals("[cmd6 p6]", received.toString());
        // After a click the menu window is made INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, window(R.id.layout_menu).getVisibility());
    }

    @Test
    public void dropInTheDismissAreaHidesTheButtonAndConfirmingDontShowAgainIsKept() {
        start();
        // The drop point x = 200 lies past the middle of the 320-wide window, so the button ends
        // on the right edge at 320 minus its 50 width.
        drag(10, 250, 200, 100);
        assertTrue(overlay.isShowing());
        assertEquals(320 - 50, overlay.getFloatButtonX());

        // The dismiss area is centred 100 dp above the bottom of the 320x470 window.
        drag(300, 100, 160, 370);
        assertFalse(overlay.isShowing());
        assertEquals(View.GONE, window(0).getVisibility());
        // A drop in the dismiss area stores both the hide flag and a positive dismiss time.
        assertTrue(Preference.getBoolean(activity, "shared_pref_hide_float_button", false));
        assertTrue(Preference.getLong(activity, "shared_pref_float_button_dismiss_time", -1) > 0);

        // The same drop opens a confirm dialog under this tag.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("tag_fragment_confirm");
        // Ticking the box before confirming is what stores false for the show-dialog preference.
        dialog.getDialog().findViewById(R.id.chk_dont_show_again).performClick();
        dialog.getDialog().findViewById(R.id.btn_confirm).performClick();
        idle(0);
        assertFalse(dialog.isAdded());
        assertFalse(Preference.getBoolean(activity, "shared_pref_float_button_show_dialog", true));

        // With that preference false, the second drop hides the button without adding a dialog.
        overlay.show(false, true);
        drag(10, 250, 160, 370);
        assertFalse(overlay.isShowing());
        assertNull(activity.getFragmentManager().findFragmentByTag("tag_fragment_confirm"));
    }

    @Test
    public void aRunningServerTimerShowsTheCountdownUntilItsEnd() throws Exception {
        long now = Calendar.getInstance().getTimeInMillis();
        // The timer began 1 s ago and ends 3 s from now, so the first text lies between 00:00:00
        // and 00:00:03.
        JSONArray timers = new JSONArray().put(new JSONObject().put("id", 1).put("start_time", now - 1000).put("end_time", now + 3000));
        // Stored as Gson JSON of the parsed TimerData; start() picks it up because the timer is
        // enabled on the next line.
        FloatButtonTimerHelper.saveFloatButtonTimer(activity, new Gson().toJson(TimerData.parse(timers)));
        FloatButtonTimerHelper.enableFloatButtonTimer(activity, true);
        start();

        CountdownChronometer countdown = window(R.id.layout_float).findViewById(R.id.countdown_timer);
        assertTrue(countdown.isRunning());
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals(View.VISIBLE, visibility(R.id.timer_layouts));
        assertTrue(countdown.getText().toString().matches("00:00:0[0-3]"));

        // The end time was taken from Calendar, and idling the looper does not move that clock, so
        // the test sleeps on the real clock until 100 ms past the end.
        Thread.sleep(Math.max(0, now + 3100 - Calendar.getInstance().getTimeInMillis()));
        idle(1000);
        assertFalse(countdown.isRunning());
        assertEquals(View.GONE, visibility(R.id.timer_layouts));
        // Reaching the end also clears the static running flag.
        assertFalse(FloatButtonTimerHelper.isRuningTimer());

        // A further 1.5 s of looper time lets the ended timer be removed from stored data.
        idle(1500);
        assertTrue(FloatButtonTimerHelper.getFloatButtonTimerData(activity).getListTimerObject().isEmpty());
    }

    @Test
    public void aRunningTimerShowsOnTheFirstRowAndTheCountdownItemAloneHidesWhenItEnds() throws Exception {
        JSONArray menu = new JSONArray();
        for (int id = 1; id <= 5; id++) {
            menu.put(new JSONObject().put("id", id).put("horizontal_show", true)
                    .put("horizontal_title", id == 2 ? "News" : "item" + id).put("action", "x"));
        }
        GameConfigManager.getInstance().setMobMenu(MobMenu.parse(menu.toString()));
        // The flag is set before the menu view is built, and the countdown layouts are already
        // visible right after construction.
        FloatButtonTimerHelper.setisRuningTimer(true);
        CaldaZaFloatMenuView menuView = new CaldaZaFloatMenuView(activity);
        ViewGroup first = (ViewGroup) ((ViewGroup) menuView.layoutMenu).getChildAt(0);
        View firstTimer = first.getChildAt(0).findViewById(R.id.countdown_timer_layout);
        View newsTimer = first.getChildAt(1).findViewById(R.id.countdown_timer_layout);
        assertEquals(View.VISIBLE, firstTimer.getVisibility());
        assertEquals(View.VISIBLE, newsTimer.getVisibility());

        // An update with 0 hides only the countdown on the item titled "News"; the first item's
        // countdown stays visible.
        menuView.updateCountdownTimer(0);
        assertEquals(View.GONE, newsTimer.getVisibility());
        assertEquals(View.VISIBLE, firstTimer.getVisibility());
    }
}
