/*
 * Runs an Android app under Robolectric the way a device would. The constructor builds and starts
 * the main activity on a stack of entries. After each input, the caller runs settle(). Each settle
 * round advances the main looper by the real time that has passed plus any requested wait. It then
 * turns recorded start requests into new entries, tears down finished entries and routes their
 * results back, moves window focus to the top, and lets PagePlayer act on visible WebViews, until
 * a quiet spell passes. The static helpers read the window manager's root views by reflection, so
 * they can find WebViews, text and the overlay touch window, and tap or drag on them.
 */
package com.caldaza.example;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device the game runs on under Robolectric: it starts the activities the code asks for, gives
 * the window focus to the one on top and hands their results back, plays the web engine of the
 * WebViews on screen (PagePlayer), the gallery (a picture is picked) and the overlay permission
 * screen (the player allows it), and lets posted work and background answers run while its clock
 * keeps pace with the real one.
 */
public final class Device {

    /**
     * Upper bound, in real milliseconds, on one settle call beyond the requested wait; for
     * example, settle(2000) gives up after 17 s even if work never stops.
     */
    private static final long MAX_SETTLE_MS = 15000;

    /** What the app opened outside itself (browser, mail, dialer, chooser, gallery), in order. */
    public final List<Intent> outside = new ArrayList<>();

    /**
     * How long, in real milliseconds, no round may be busy before settle returns; any busy round
     * restarts the count.
     */
    private final long quietMs;
    /**
     * Bottom to top; index 0 is the entry newIntent targets and the last entry is top().
     * followActivities sets closed when this list becomes empty.
     */
    private final List<Entry> stack = new ArrayList<>();
    /**
     * Set once the last entry finishes; settle stops looping as soon as it is true.
     */
    private boolean closed;

    /**
     * One started activity, plus what is needed to return its result when it finishes: the
     * activity that started it, the starting intent and the request code, which is negative when
     * no result is wanted.
     */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;
        final int requestCode;
        /**
         * Whether this entry was last told it has window focus; focus() clears every other entry
         * before setting one, so at most one is true.
         */
        boolean focused;

        Entry(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** Starts the app's main activity; settling waits until nothing has happened for quietMs. */
    public Device(Class<? extends Activity> main, long quietMs) {
        this.quietMs = quietMs;
        // Frames and animations move on with the device clock, not faster.
        ShadowChoreographer.setPaused(true);
        // The main entry has no caller and request code -1, so its finishing never delivers a
        // result; setup() takes it through create, start and resume.
        stack.add(new Entry(Robolectric.buildActivity(main).setup(), null, null, -1));
    }

    public Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    /** True once the last activity has finished. */
    public boolean isClosed() {
        return closed;
    }

    /** Opens a link in the app's main activity, which is on the stack already. */
    public void newIntent(Intent intent) {
        // The bottom entry's controller calls onNewIntent directly, without bringing that activity
        // to the front or changing focus.
        stack.get(0).controller.newIntent(intent);
    }

    /**
     * Runs posted work and background answers until nothing has happened for a while. The device
     * clock keeps pace with the real one meanwhile, and a wait moves it on by that many
     * milliseconds more, at once unless background work is under way. While the SDK polls SMS
     * payments (on its "check-sms" thread, by the real clock), a wait takes real time.
     */
    public void settle(long waitMs) throws InterruptedException {
        // The requested wait plus MAX_SETTLE_MS of real time, so a page or task that never goes
        // quiet cannot hang the caller.
        long deadline = System.currentTimeMillis() + MAX_SETTLE_MS + waitMs;
        long quietSince = System.currentTimeMillis();
        // last marks when the looper was last advanced, and left is the wait still to be added to
        // the clock.
        long last = quietSince;
        long left = waitMs;
        while (System.currentTimeMillis() < deadline && !closed) {
            // Work already queued on the main looper counts as activity in this round.
            boolean busy = !ShadowLooper.shadowMainLooper().isIdle();
            long now = System.currentTimeMillis();
            // The real time since the previous round, so the looper clock follows the wall clock.
            long step = now - last;
            last = now;
            boolean realClock = running("check-sms");
            if (left > 0) {
                // Without the poller, up to 100 ms of wait is added per round on top of real time;
                // settle(250) with quick rounds adds 100, 100, then 50. With the poller, the wait
                // drains only by real time already counted in step, so nothing extra is added.
                long more = realClock ? Math.min(left, step) : Math.min(left, 100);
                step += realClock ? 0 : more;
                left -= more;
                // A round with wait left always counts as busy, so settling never ends before the
                // whole wait has been applied.
                busy = true;
            }
            // Runs every main-looper task that falls due within step and moves the device clock on
            // by it.
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            // Kept in a variable because the sleep decision at the end of the round also needs it.
            boolean working = working();
            // Because of ||, working() and focus() run only when no activity changed, and focus()
            // only when no background work is active; focus then gets its turn in a later round,
            // after the new top has a laid-out window.
            busy |= followActivities() || working || focus();
            for (WebView webView : webViews()) {
                // Every visible WebView's page gets a turn each round; any action the page player
                // reports keeps the device busy.
                busy |= PagePlayer.play(webView);
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > quietMs) {
                return;
            }
            // While wait remains and nothing runs in the background, rounds go on without
            // sleeping, so the clock jumps ahead fast; otherwise 20 ms of real time passes so that
            // background threads can progress.
            if (left == 0 || working || realClock) {
                Thread.sleep(20);
            }
        }
    }

    /** True while a background task runs or an HTTP call is under way (OkHttp names its thread after it). */
    private static boolean working() {
        // getActiveCount counts threads running a task, not tasks still queued.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0 || running("OkHttp http");
    }

    /** True while a thread whose name starts so runs. */
    private static boolean running(String name) {
        // Climbs to the root thread group so that threads in every group are seen.
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        // Sized with spare slots because threads may start between activeCount and enumerate;
        // enumerate returns how many entries it filled.
        Thread[] threads = new Thread[root.activeCount() + 16];
        for (int i = root.enumerate(threads) - 1; i >= 0; i--) {
            // A prefix match, so any thread whose name begins with the given text counts.
            if (threads[i].getName().startsWith(name)) {
                return true;
            }
        }
        return false;
    }

    /** Moves the window focus to the top activity once its window is laid out. */
    private boolean focus() {
        Entry top = stack.get(stack.size() - 1);
        // A top without a view root on its decor view has not been laid out yet; returning false
        // leaves the round quiet.
        if (top.focused || top.controller.get().getWindow().getDecorView().getViewRootImpl() == null) {
            return false;
        }
        // Every entry that held focus loses it first, so the focus loss is reported before the new
        // top gains focus.
        for (Entry entry : stack) {
            if (entry.focused) {
                entry.focused = false;
                entry.controller.windowFocusChanged(false);
            }
        }
        top.focused = true;
        top.controller.windowFocusChanged(true);
        return true;
    }

    /** Starts the activities the code asked for and closes the finished ones, as a device does. */
    private boolean followActivities() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        // Only the top activity's recorded requests are read, and all of them are drained in one
        // call.
        while ((started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            changed = true;
            Intent intent = started.intent;
            Class<? extends Activity> cls = activityClass(intent);
            // No loadable class for the component means the intent leaves the app. It is recorded
            // in outside, and two actions are answered as the player would answer them.
            if (cls == null) {
                System.out.println("opens outside the game: " + intent);
                outside.add(intent);
                // A gallery pick started for a result gets RESULT_OK with a freshly written
                // picture's URI, delivered straight to the top activity.
                if (Intent.ACTION_GET_CONTENT.equals(intent.getAction()) && started.requestCode >= 0) {
                    shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(picture()));
                } else if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction()) && started.requestCode >= 0) {
                    System.out.println("the player lets the game draw over other apps");
                    overlay(true);
                    // The permission is granted first and RESULT_CANCELED is returned, so the
                    // caller sees the change only by checking the permission again.
                    shadowOf(top()).receiveResult(intent, Activity.RESULT_CANCELED, null);
                }
                continue;
            }
            // The old top pauses, the new activity is created and resumed, then the old top stops;
            // the old top is recorded as caller so the new activity's result can be routed back to
            // it.
            Entry below = stack.get(stack.size() - 1);
            below.controller.pause();
            stack.add(new Entry(Robolectric.buildActivity(cls, intent).setup(), below.controller.get(), intent, started.requestCode));
            below.controller.stop();
        }
        // Walks top-down, so removing entry i leaves the indexes below it valid.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            changed = true;
            // Computed before the removal: only when the top finishes is the entry beneath it
            // restarted.
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            entry.controller.pause().stop().destroy();
            if (entry.caller != null && entry.requestCode >= 0) {
                // Reads what the finished activity passed to setResult and hands it to the
                // caller's onActivityResult, before that caller is restarted and resumed.
                shadowOf(entry.caller).receiveResult(entry.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            // The last activity finishing closes the device and ends this pass at once.
            if (stack.isEmpty()) {
                closed = true;
                return true;
            }
            if (wasTop) {
                stack.get(stack.size() - 1).controller.restart().resume();
            }
        }
        return changed;
    }

    /** Whether the game may draw over other apps: the setting, and the app op that the system changes with it. */
    public static void overlay(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(allowed);
        // Both the setting and the app op are set, so the app sees the same answer whichever one
        // it checks; denial maps to MODE_ERRORED.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                app.getApplicationInfo().uid, app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The picture the player picks in the gallery. */
    private static Uri picture() {
        try {
            // A new temporary file on every call, deleted when the JVM exits.
            File file = File.createTempFile("picked", ".png");
            file.deleteOnExit();
            // A 320x240 solid-colour PNG, so code that decodes the picked image gets real pixel
            // data.
            Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(0x43, 0xA0, 0x47));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return Uri.fromFile(file);
        } catch (Exception e) {
            // Rethrown unchecked, so a failure surfaces from settle instead of returning a missing
            // URI.
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps an explicit intent to a class loadable in this JVM; implicit intents and names not on
     * the classpath give null, which followActivities treats as leaving the app.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The windows on screen, back to front. */
    @SuppressWarnings("unchecked")
    public static List<View> rootViews() {
        // Reads the platform's private list of window root views through reflection.
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // Copied, so windows added or removed later do not change the caller's list.
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (Exception e) {
            // Any reflection failure yields an empty list, which every caller reads as nothing on
            // screen.
            return new ArrayList<>();
        }
    }

    /** The WebViews shown on screen, back to front. */
    public static List<WebView> webViews() {
        List<WebView> found = new ArrayList<>();
        for (View root : rootViews()) {
            if (root.isAttachedToWindow()) {
                collect(root, found);
            }
        }
        return found;
    }

    /**
     * Depth-first in child order. A view that is not VISIBLE hides its whole subtree, and a
     * WebView's own children are not searched.
     */
    private static void collect(View view, List<WebView> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * A tap on a view: a view that takes no clicks itself is tapped through the nearest one that
     * does or through the list row it is in, else through the touch window over it (the float
     * button's). False when nothing takes it.
     */
    public static boolean tap(View view) {
        // Walks from the view up through its parents, so a label inside a clickable button or row
        // taps that container.
        for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
            if (target.isClickable()) {
                target.performClick();
                return true;
            }
            // A non-clickable view sitting directly in a list taps as that list item, with the
            // position and id the list reports for it.
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return true;
            }
        }
        // Reached only when no ancestor is clickable or is a list row; a null view taps nothing,
        // even when the touch window exists.
        if (view == null || touchWindow() == null) {
            return false;
        }
        // Taps the middle of the touch window, wherever the given view itself sits.
        drag(-1, -1);
        return true;
    }

    /** The small touch window over the float button, front-most first; null when none shows. */
    public static View touchWindow() {
        // Scans backwards because root views are listed back to front.
        List<View> roots = rootViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            // Only an attached, visible application-overlay window that accepts touches and whose
            // width is not MATCH_PARENT qualifies.
            if (root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE && params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    && params.width != WindowManager.LayoutParams.MATCH_PARENT && (params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) {
                return root;
            }
        }
        return null;
    }

    /**
     * A finger on the float button's touch window, moved to the screen point (x, y) and lifted;
     * x -1 lifts it where it went down (a tap). Events carry screen coordinates.
     */
    public static void drag(float x, float y) {
        View window = touchWindow();
        if (window == null) {
            System.out.println("! no float button on screen");
            return;
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // The start point is the window's centre in screen coordinates; for example, params at
        // (100, 300) with a 60x60 window gives (130, 330).
        float fromX = params.x + window.getWidth() / 2f;
        float fromY = params.y + window.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        if (x >= 0) {
            // Two moves, first halfway and then to the target, 100 ms apart in event time, so the
            // window sees a real movement and not a jump.
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, (fromX + x) / 2, (fromY + y) / 2, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts on the target, or back on the start point for a tap; event times are
        // offsets from now, and the device clock is not advanced.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x >= 0 ? x : fromX, x >= 0 ? y : fromY, 0));
    }

    /** The view on screen showing exactly that text, front window first. */
    public static View findText(String text) {
        List<View> roots = rootViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            ArrayList<View> views = new ArrayList<>();
            // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case, so
            // the exact comparison below picks the right one.
            roots.get(i).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : views) {
                if (view.isShown() && text.equals(String.valueOf(((TextView) view).getText()))) {
                    return view;
                }
            }
        }
        return null;
    }
}
