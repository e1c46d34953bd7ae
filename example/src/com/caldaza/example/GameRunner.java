/*
 * Runs as a JUnit test so that Robolectric sets up the Android environment; main only runs that
 * test and exits with its outcome. play prepares device settings, starts a Device on GameActivity,
 * then reads stdin lines. run dispatches each command to act on the top activity, windows, the
 * front page or the SDK, and then settles the device. printScreen reports windows, a new toast and
 * new log lines after each command. The device and the counters of logs and toast already shown
 * are the state carried between commands.
 */
package com.caldaza.example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.caldaza.CaldaZaSDK;
import com.caldaza.utils.Constants;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentInfo;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentListener;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentStatus;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentWraper;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloSMSPaymentListener;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import standin.PaymentHost;
import standin.PlatformHost;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Boots the sample game under Robolectric, which plays the host device, and reads the player's
 * commands from standard input, one a line, printing after each what the player would see.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRunner {

    /**
     * Each command waits at least this long after the last activity before the screen is printed.
     */
    private static final long QUIET_MS = 600;

    /**
     * The only sensor added to the sensor manager; flip sends readings from it.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private Device device;
    /**
     * Index of the first log entry not yet printed, so each screen shows only new log lines.
     */
    private int logsShown;
    /**
     * The toast text last printed; the same object is never printed twice.
     */
    private CharSequence lastToast;

    public static void main(String[] args) {
        // Runs the test in-process; the exit code is 0 only when it passed.
        Result result = JUnitCore.runClasses(GameRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The stand-in servers, up before the application is created, as its start already asks them. */
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Test
    public void play() throws Exception {
        // The sample game in notification mode when NOTI_MODE=on.
        PlatformHost.setNotiMode(GameActivity.APP_KEY, "on".equals(System.getenv("NOTI_MODE")));
        // A device with its own id, an accelerometer and a phone with a ready SIM, where the player has let the game
        // draw over other apps unless OVERLAY=off; the game installed on it is signed.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Gives the installed package a signature, so code that reads the app's signing
        // certificates finds one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[] {new Signature("5a17ed")};
        Device.overlay(!"off".equals(System.getenv("OVERLAY")));
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        // The first settle lets the main activity finish starting and gain window focus before the
        // first screen is printed.
        device = new Device(GameActivity.class, QUIET_MS);
        settle(0);
        printScreen();
        // Commands are UTF-8 lines. Blank lines and lines starting with # are skipped, and the end
        // of input ends the test normally.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A failing command is printed and the loop goes on, so one bad line does not end the
            // session; the screen is printed either way.
            try {
                run(line);
            } catch (Throwable t) {
                System.out.println("! " + t);
            }
            printScreen();
        }
    }

    private void run(String line) throws Exception {
        // The first word is the command and the rest of the line is one argument that each command
        // splits as it needs; for example, "type name Ann Lee" gives field name and text "Ann
        // Lee".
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
                // A showing dialog takes the back press; otherwise the top activity does.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                settle(0);
                break;
            case "tap":
                tap(arg);
                settle(0);
                break;
            case "type":
                String[] field = arg.split("\\s+", 2);
                View view = findView(field[0]);
                if (view instanceof TextView) {
                    ((TextView) view).setText(field.length > 1 ? field[1] : "");
                } else {
                    System.out.println("! no field " + field[0] + " on screen");
                }
                settle(0);
                break;
            case "sdk":
                callSdk(arg.isEmpty() ? new String[0] : arg.split("\\s+"));
                settle(0);
                break;
            case "js":
                String[] call = arg.split("\\s+", 2);
                if (frontWebView() == null) {
                    System.out.println("! no page on screen");
                } else {
                    // Calls a method on the page's JS bridge object: the first word is the method,
                    // the rest of the line its argument string.
                    PagePlayer.bridge(frontWebView(), Constants.JS_BRIDGE_NAME, call[0], call.length > 1 ? call[1] : "");
                }
                settle(0);
                break;
            case "broadcast":
                String[] broadcast = arg.split("\\s+", 2);
                // Only receivers registered with LocalBroadcastManager in this app get it; the
                // data extra is set only when text follows the category.
                Intent intent = new Intent("com.caldaza.broadcast").putExtra("category", broadcast[0]);
                if (broadcast.length > 1) {
                    intent.putExtra("data", broadcast[1]);
                }
                LocalBroadcastManager.getInstance(top()).sendBroadcast(intent);
                settle(0);
                break;
            case "drag":
                String[] point = arg.split("\\s+");
                // Screen coordinates; both numbers must be given.
                Device.drag(Float.parseFloat(point[0]), Float.parseFloat(point[1]));
                settle(0);
                break;
            case "flip":
                // Face up, face down, face up again.
                for (float z : new float[] {9.8f, -9.8f, 9.8f}) {
                    // The three readings reach the listeners back to back with no time between
                    // them, and only the z axis carries gravity.
                    shadowOf((SensorManager) top().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, z}).build());
                }
                settle(0);
                break;
            case "deeplink":
                // Delivered as a new intent to the bottom activity, which hands it to the SDK.
                device.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)));
                settle(0);
                break;
            case "zalopay":
                zalopay(arg);
                settle(0);
                break;
            case "zaloretry":
                // Prints the service's count of incomplete payments before retrying them; the
                // callback prints each retry's outcome.
                System.out.println("= " + ZaloPaymentService.Instance.getTotalUncompletedTx(top()) + " uncompleted");
                ZaloPaymentService.Instance.processUncompletedTx(top(), r -> System.out.println("game: retried " + describe(r)));
                settle(0);
                break;
            case "sms":
                sendSms();
                settle(0);
                break;
            case "overlay":
                // Any argument other than on denies the permission.
                Device.overlay("on".equals(arg));
                settle(0);
                break;
            default:
                System.out.println("! unknown command " + words[0]);
        }
    }

    /**
     * The game's buy button: the game names its player to the SDK, then pays for what the JSON
     * (ZaloPaymentInfo's fields) describes, dated now when it has no appTime. An SMS payment still
     * processing is then polled until it ends or times out.
     */
    private void zalopay(String json) throws Exception {
        ZaloPaymentInfo info = ZaloPaymentInfo.parse(json);
        // An appTime of zero or less counts as unset and is replaced by the current time in
        // milliseconds.
        if (info.appTime <= 0) {
            info.appTime = System.currentTimeMillis();
        }
        // The player id is submitted to the analytics manager before the payment starts.
        com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager.getInstance().submitAppUserData("appUser", info.appUser, "string", "", null);
        ZaloPaymentService.Instance.pay(top(), info, new ZaloPaymentListener() {
            @Override
            public void onCancel() {
                System.out.println("game: payment cancelled");
            }

            @Override
            public void onComplete(ZaloPaymentWraper r) {
                System.out.println("game: payment " + describe(r));
                // A result on channel 160 that is still processing starts polling for the SMS
                // transaction's outcome; both of its callbacks only print.
                if (r.channel == 160 && r.status == ZaloPaymentStatus.ZAC_TRANXSTATUS_PROCESSING) {
                    ZaloPaymentService.Instance.getSucessSMSTransaction(top(), new ZaloSMSPaymentListener() {
                        @Override
                        public void onComplete(ZaloPaymentWraper sms) {
                            System.out.println("game: SMS payment " + describe(sms));
                        }

                        @Override
                        public void onSMSTransactionTimeOut() {
                            System.out.println("game: SMS payments no longer polled");
                        }
                    });
                }
            }
        });
    }

    /**
     * Code, status, amount, order id and channel, with the message appended only when present.
     */
    private static String describe(ZaloPaymentWraper r) {
        return r.resultCode + " " + r.status + " amount " + r.amount + " order " + r.appTranxID + " channel " + r.channel
                + (r.message == null ? "" : " " + r.message);
    }

    /** The player sends the message last opened in the SMS app, and the carrier hands it to the payment server. */
    private void sendSms() {
        // Scans newest first, so the most recent smsto: intent is the message sent, using its
        // recipient and sms_body text.
        for (int i = device.outside.size() - 1; i >= 0; i--) {
            Uri to = device.outside.get(i).getData();
            if (to != null && "smsto".equals(to.getScheme())) {
                String text = device.outside.get(i).getStringExtra("sms_body");
                System.out.println("sent to " + to.getSchemeSpecificPart() + ": " + text);
                PaymentHost.receiveSms(to.getSchemeSpecificPart(), text);
                return;
            }
        }
        System.out.println("! no message to send");
    }

    /**
     * Calls the public CaldaZaSDK method of that name and number of arguments; an activity or
     * context argument is the one on top, given by the device.
     */
    private void callSdk(String[] words) throws Exception {
        // Takes the first method in getMethods order, inherited ones included, whose name matches
        // and whose count of non-context parameters equals the words given.
        for (Method method : CaldaZaSDK.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            int given = 0;
            for (Class<?> type : types) {
                // Context parameters are filled in and don't count toward the typed arguments; a
                // method taking (Activity, String, int) needs two words.
                given += Context.class.isAssignableFrom(type) ? 0 : 1;
            }
            if (!method.getName().equals(words[0]) || given != words.length - 1) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0, word = 1; i < args.length; i++) {
                Class<?> type = types[i];
                // Words are converted by parameter type: boolean, int and long are parsed, and
                // anything else receives the raw string. A bad number throws, and play reports it.
                args[i] = Context.class.isAssignableFrom(type) ? top() : type == boolean.class ? Boolean.valueOf(words[word++])
                        : type == int.class ? Integer.valueOf(words[word++]) : type == long.class ? Long.valueOf(words[word++]) : words[word++];
            }
            Object result = method.invoke(CaldaZaSDK.getInstance(), args);
            if (method.getReturnType() != void.class) {
                // Arrays print their elements; void methods print nothing.
                System.out.println("= " + (result instanceof Object[] ? Arrays.toString((Object[]) result) : result));
            }
            return;
        }
        System.out.println("! CaldaZaSDK has no public " + words[0] + " with " + (words.length - 1) + " arguments");
    }

    /** Taps the view with that id name, else the page's button or link with that id, else the view showing that text. */
    private void tap(String name) {
        // A native view with that id name wins. The front page is tried only when there is none,
        // and visible text comes last.
        View view = findView(name);
        if (view == null && frontWebView() != null && PagePlayer.tap(frontWebView(), name)) {
            return;
        }
        if (!Device.tap(view == null ? Device.findText(name) : view)) {
            System.out.println("! no view " + name + " on screen");
        }
    }

    private Activity top() {
        return device.top();
    }

    private static WebView frontWebView() {
        List<WebView> webViews = Device.webViews();
        // The last WebView found is the front-most, because webViews lists windows back to front.
        return webViews.isEmpty() ? null : webViews.get(webViews.size() - 1);
    }

    private void settle(long waitMs) throws InterruptedException {
        device.settle(waitMs);
        // Once the last activity finishes, the session exits with code 0 here and skips the
        // remaining input.
        if (device.isClosed()) {
            System.out.println("the game has closed");
            System.exit(0);
        }
    }

    private View findView(String idName) {
        List<View> roots = Device.rootViews();
        // Front window first, so a dialog's view is found before an activity view with the same id
        // name.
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
                // Ids with no resource entry name make getResourceEntryName throw; that is treated
                // as no match.
                if (idName.equals(view.getResources().getResourceEntryName(view.getId()))) {
                    return view;
                }
            } catch (Exception ignored) {
            }
        }
        // Depth-first: the first match in child order wins, and subtrees that are not VISIBLE are
        // skipped.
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
        // Windows print back to front, each with its title and the texts inside it in tree order.
        System.out.println("activity: " + top().getClass().getSimpleName());
        for (View root : Device.rootViews()) {
            if (root.getVisibility() != View.VISIBLE || !root.isAttachedToWindow()) {
                continue;
            }
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("  window " + ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle() + ":" + texts);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            System.out.println("  toast: " + toast);
            lastToast = toast;
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = logsShown; i < logs.size(); i++) {
            ShadowLog.LogItem item = logs.get(i);
            // Only entries at DEBUG or above without the two excluded tags are printed; logsShown
            // then moves past all of them, so skipped entries stay skipped.
            if (item.type >= Log.DEBUG && !"LifecycleMonitor".equals(item.tag) && !"OverlayConfig".equals(item.tag)) {
                System.out.println("  log " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
            }
        }
        logsShown = logs.size();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is a TextView, so typed field values show too.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.append(" [").append(text).append(']');
            }
        } else if (view instanceof WebView) {
            texts.append(" [web ").append(PagePlayer.describe((WebView) view)).append(']');
        }
        // A WebView is also a ViewGroup, so after being described its children are walked as well.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
