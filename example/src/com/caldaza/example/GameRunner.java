package com.caldaza.example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Boots the sample game under Robolectric, which plays the host device, and reads the player's
 * commands from standard input, one a line, printing after each what the player would see.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRunner {

    private static final long QUIET_MS = 600;
    private static final long MAX_SETTLE_MS = 15000;

    private final List<Entry> stack = new ArrayList<>();
    private int logsShown;
    private CharSequence lastToast;

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        stack.add(new Entry(Robolectric.buildActivity(GameActivity.class).setup(), null, null, -1));
        settle(0);
        printScreen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line);
            } catch (Throwable t) {
                System.out.println("! " + t);
            }
            printScreen();
        }
    }

    private void run(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "screen":
                settle(0);
                break;
            case "wait":
                settle(Long.parseLong(arg));
                break;
            case "back":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                settle(0);
                break;
            case "tap":
                View view = findView(arg);
                if (view == null) {
                    System.out.println("! no view " + arg + " on screen");
                } else {
                    view.performClick();
                }
                settle(0);
                break;
            case "zalopay":
                zalopay(arg);
                settle(0);
                break;
            default:
                System.out.println("! unknown command " + words[0]);
        }
    }

    /**
     * The game's buy button: the game names its player to the SDK, then pays for what the JSON
     * (ZaloPaymentInfo's fields) describes, dated now when it has no appTime.
     */
    private void zalopay(String json) throws Exception {
        com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentInfo info = com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentInfo.parse(json);
        if (info.appTime <= 0) {
            info.appTime = System.currentTimeMillis();
        }
        com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager.getInstance().submitAppUserData("appUser", info.appUser, "string", "", null);
        com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService.Instance.pay(top(), info, new com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentListener() {
            @Override
            public void onCancel() {
                System.out.println("game: payment cancelled");
            }

            @Override
            public void onComplete(com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentWraper r) {
                System.out.println("game: payment " + r.resultCode + " " + r.status + " amount " + r.amount + " order "
                        + r.appTranxID + " channel " + r.channel + (r.message == null ? "" : " " + r.message));
            }
        });
    }

    private Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    /**
     * Runs posted work and background answers until nothing has happened for a while; a wait also
     * moves the device clock on by that many milliseconds.
     */
    private void settle(long waitMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + MAX_SETTLE_MS + waitMs;
        long quietSince = System.currentTimeMillis();
        long left = waitMs;
        while (System.currentTimeMillis() < deadline) {
            boolean busy = !ShadowLooper.shadowMainLooper().isIdle();
            ShadowLooper.idleMainLooper();
            if (left > 0) {
                long step = Math.min(left, 100);
                ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS);
                left -= step;
                busy = true;
            }
            busy |= followActivities();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > QUIET_MS) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** Starts the activities the code asked for and closes the finished ones, as a device does. */
    private boolean followActivities() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            changed = true;
            Intent intent = started.intent;
            Class<? extends Activity> cls = activityClass(intent);
            if (cls == null) {
                System.out.println("opens outside the game: " + intent);
                continue;
            }
            Entry below = stack.get(stack.size() - 1);
            below.controller.pause();
            stack.add(new Entry(Robolectric.buildActivity(cls, intent).setup(), below.controller.get(), intent, started.requestCode));
            below.controller.stop();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            changed = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            entry.controller.pause().stop().destroy();
            if (entry.caller != null && entry.requestCode >= 0) {
                shadowOf(entry.caller).receiveResult(entry.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (stack.isEmpty()) {
                System.out.println("the game has closed");
                System.exit(0);
            }
            if (wasTop) {
                stack.get(stack.size() - 1).controller.restart().resume();
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static List<View> rootViews() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private View findView(String idName) {
        List<View> roots = rootViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = findView(roots.get(i), idName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findView(View view, String idName) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() != View.NO_ID) {
            try {
                if (idName.equals(view.getResources().getResourceEntryName(view.getId()))) {
                    return view;
                }
            } catch (Exception ignored) {
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findView(group.getChildAt(i), idName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void printScreen() {
        System.out.println("activity: " + top().getClass().getSimpleName());
        for (View root : rootViews()) {
            if (root.getVisibility() != View.VISIBLE || !root.isAttachedToWindow()) {
                continue;
            }
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("  window " + ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).getTitle() + ":" + texts);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            System.out.println("  toast: " + toast);
            lastToast = toast;
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = logsShown; i < logs.size(); i++) {
            ShadowLog.LogItem item = logs.get(i);
            if (item.type >= Log.DEBUG && !item.tag.equals("LifecycleMonitor") && !item.tag.equals("OverlayConfig")) {
                System.out.println("  log " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
            }
        }
        logsShown = logs.size();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.append(" [").append(text).append(']');
            }
        } else if (view instanceof WebView) {
            texts.append(" [web ").append(shadowOf((WebView) view).getLastLoadedUrl()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
