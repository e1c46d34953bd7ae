/*
 * Drives a game-side SDK from one singleton that the host app's main activity wires in with init()
 * and then calls for login, dashboard, payment and web pages, each opened as CaldaZaActivity or as
 * a dialog fragment. State is kept mostly in static and instance fields: the host activity, the
 * activity currently in front, the login and popup flags, and a queue of popup names. Application
 * lifecycle callbacks keep that state in step with the screens. Two local-broadcast receivers on
 * the "com.caldaza.broadcast" action turn string categories into actions: one lives for the whole
 * host lifetime, and one is registered only while the host is resumed. After a successful login,
 * showPopup() works through the queue one entry at a time (hello banner, upgrade dialog,
 * notifications, float button, popup ad), and each entry restarts the queue when it finishes.
 * Remote game config must be loaded through getGameInfoRemote() before almost any public entry
 * point does real work.
 */
package com.caldaza;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.caldaza.ads.AdListener;
import com.caldaza.ads.AdsManager;
import com.caldaza.ads.OfferWallFragment;
import com.caldaza.ads.PopupAd;
import com.caldaza.ads.utils.LogUtils;
import com.caldaza.api.GetInfoAfterAuthenTask;
import com.caldaza.api.GetInfoBeforeAuthenTask;
import com.caldaza.api.LogoutTask;
import com.caldaza.api.SaveCharacterTask;
import com.caldaza.component.EventClientManager;
import com.caldaza.component.FacebookManager;
import com.caldaza.component.GameConfigManager;
import com.caldaza.component.GoogleAuthManager;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.gui.CaldaZaHaveBackButtonFragment;
import com.caldaza.gui.CaldaZaSocialDialogFragment;
import com.caldaza.gui.CaldaZaUpgradeDialog;
import com.caldaza.js.CmdDashboard;
import com.caldaza.js.CmdPayment;
import com.caldaza.model.Game;
import com.caldaza.model.MUrl;
import com.caldaza.model.MobMenuItem;
import com.caldaza.model.UserInfo;
import com.caldaza.model.giftimage.GifData;
import com.caldaza.notification.MobFirebaseInstanceIDService;
import com.caldaza.utils.Constants;
import com.caldaza.utils.FloatButtonTimerHelper;
import com.caldaza.utils.FunTrackingUtil;
import com.caldaza.utils.GifHelper;
import com.caldaza.utils.NotificationUtils;
import com.caldaza.utils.PermissionUtils;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Res;
import com.caldaza.utils.Utils;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Public entry points never throw: each one wraps its work in try/catch and logs failures, so
 * callers learn about problems only through CaldaZaListener callbacks.
 */
public class CaldaZaSDK {
    private static final String TAG = CaldaZaSDK.class.getSimpleName();

    /**
     * The host activity given to init(); the lifecycle callbacks compare against it to decide when
     * to register receivers, sensors and cookie sync. Because it is static, the assignment in
     * init() through this.activity replaces it for every caller.
     */
    public static Activity activity;
    /**
     * Updated by every lifecycle callback, so it follows whichever activity (host or SDK screen)
     * changed state most recently.
     */
    public static Activity currentActivity;
    /**
     * Kept so getApplicationContext() still has a context when no activity reference is set.
     */
    public static Context applicationContext;

    private static CaldaZaSDK INSTANCE;
    private static final int DEFAULT_HELLO_TIMEOUT = 3000;

    private static final String POPUP_HELLO = "popup_hello";
    private static final String POPUP_ACCOUNT = "popup_account";
    private static final String POPUP_NTFS = "popup_ntfs";
    private static final String POPUP_ADS = "popup_ads";
    private static final String POPUP_FLOAT_BUTTON = "popup_float_button";
    /**
     * Menu id taken from a deep-link URI; a positive value makes the next showPopup() send that
     * menu item's command instead of dequeuing, and -1 means none.
     */
    private int menuId;

    /**
     * Set when the upgrade dialog's info button broadcasts; the next resume of the host then
     * restarts the popup queue and clears the flag.
     */
    private static boolean shouldShowPopup = false;

    /**
     * Gate for the float button in the "float_button" broadcast: it stays false from login() until
     * the queue reaches the float-button or ads entry.
     */
    private static boolean shouldShowFloatButton = false;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; a dismissed float button comes back only after this
     * much time since the stored dismiss timestamp.
     */
    private static final long TIMEOUT_DISMISS_FLOAT_BUTTON = 24 * 60 * 60 * 1000; // ms (24 hours)

    /**
     * True while the hello banner is on screen; showPopup() and showHello() both return early
     * while it is set, so the queue pauses until hideHello() clears it.
     */
    private static boolean isShowingHello = false;
    private static View helloView;

    private GetInfoBeforeAuthenTask mGetInfoBeforeAuthenTask;
    private CaldaZaListener mListener;
    private OfferWallFragment offerWall;
    private CaldaZaUpgradeDialog upgradeDialog;
    public static boolean isShowNotiMode = false;
    /**
     * Cached overlay permission; on Android O and later isGrantedPermission() trusts this value,
     * which is refreshed in init(), in the permission dialog and by the app-ops watcher.
     */
    private boolean canDraw ;
    private final static int OVERLAY_PERMISSION_REQ_CODE = 222;

    private SensorManager sensorManager;
    private boolean accelerometerPresent;
    private Sensor accelerometerSensor;
    private AppOpsManager.OnOpChangedListener onOpChangedListener = null;

    /**
     * Set by logout() so the login form opened afterwards does not report a load time measured
     * from the original session start.
     */
    private boolean isLogout = false;

    /**
     * Ordered names of popups still to show after login; showPopup() always takes index 0, and
     * handlers add entries at the end again when a popup cannot be shown yet.
     */
    private ArrayList<String> queuePopups = new ArrayList<String>();

    /**
     * Cleared after a successful payment so the host's next resumes skip loading popup ads; set
     * back to true when the host activity is destroyed.
     */
    private boolean isShowAds = true;

    /**
     * Holds the JSON action array built from a "link" or "url" launch extra in init().
     */
    private String deeplinkData = "";

    private boolean justResumeFromMobActivity = false;

    /**
     * Lazy singleton with no synchronization, so the first call should come from one thread,
     * normally the main thread.
     */
    public static CaldaZaSDK getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CaldaZaSDK();
        }
        return INSTANCE;
    }

    /**
     * Ad lifecycle used by doLoadPopupAds() and the POPUP_ADS branch: AD_LOADING, AD_OPENED,
     * AD_SHOWING and AD_LOADED block a new load, while AD_ERROR and AD_CLOSED allow one.
     */
    private enum StatusAd {
        AD_INIT, AD_LOADING, AD_OPENED, AD_LOADED, AD_CLOSED, AD_ERROR, AD_SHOWING
    }


    private CaldaZaSDK() {

    }

    /**
     * Must be called from the host's onCreate before the other methods, because it stores the host
     * activity, the app key and the application context that everything else reads.
     */
    @SuppressLint("MissingPermission")
    public void init(Activity activity, String appKey) {
        Log.i(TAG, "CaldaZaSDK");
        this.activity = activity;

        // Stores the host class name so code outside this class can find the main activity again
        // later.
        Preference.save(activity, "shared_pref_main_activity", activity.getClass().getName());

        applicationContext = activity.getApplicationContext();

        // Settings.canDrawOverlays exists only from API 23; on older versions canDraw keeps its
        // default false and isGrantedPermission() does not read it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            canDraw = Settings.canDrawOverlays(activity);
        }

        Intent i = activity.getIntent();
        if (i != null && i.getExtras() != null) {
            String deepLink = i.getExtras().getString("link");
            String urlLinks = i.getExtras().getString("url");

            if (deepLink != null){
                if (deepLink.contains("http")) {
                    deeplinkData = actionData(deepLink);
                } else {
                    deeplinkData = actionData("http://" + Constants.DOMAIN_NAME + deepLink);
                }
                Preference.remove(activity, "deeplink");
            } else if (urlLinks != null){
                if (urlLinks.contains("http")) {
                    deeplinkData = actionData(urlLinks);
                } else {
                    deeplinkData = actionData("http://" + Constants.DOMAIN_NAME + urlLinks);
                }
                Preference.remove(activity, "deeplink");
            }

        }

        // Installs a default listener only when the host has not set one yet; setCaldaZaListener
        // wraps even this default, so the queue and tracking logic always run on login.
        if (mListener == null) {
            setCaldaZaListener(new CaldaZaListener() {

                @Override
                public void onLoginSuccessful(String accountId, String accessToken) {
                    try {
                        AppsFlyerLib.getInstance().setCustomerUserId(GameConfigManager.getInstance().getUserInfo().getUser().getUserId());
                        Log.d(TAG, "onLoginSuccessful: appsflyer UID: " + AppsFlyerLib.getInstance().getAppsFlyerUID(CaldaZaSDK.getApplicationContext()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPaySuccessful(String userId, String orderId, String orderProduct,
                                            String orderInfo, String orderTime, String platformPrice,
                                            String gamePrice, String state, String gameRoleId, String gameAreaId, String isSandbox) {

                }


                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }

        // Each register call is preceded by an unregister of the same callback object, so calling
        // init() twice does not deliver every lifecycle or configuration event twice.
        try {
            GameConfigManager.getInstance().setAppKey(appKey);

            EventClientManager.getInstance(activity).setCaldazaAppkey(appKey);
            activity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            activity.getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            activity.getApplication().unregisterComponentCallbacks(mComponentCallbacks);
            activity.getApplication().registerComponentCallbacks(mComponentCallbacks);
            // The global receiver is registered here once and unregistered only when the host
            // activity is destroyed, so login and payment results arrive even while SDK screens
            // are in front.
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mGlobalMessageReceiver, new IntentFilter("com.caldaza.broadcast"));
            CookieSyncManager.createInstance(activity.getApplicationContext());
            sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> listSensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

            // Uses the first accelerometer reported; without one the flip-to-restore gesture is
            // simply never registered on resume.
            if(listSensors.size() > 0){
                accelerometerPresent = true;
                accelerometerSensor = listSensors.get(0);
            }else{
                accelerometerPresent = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads "menu-id" from the intent URI, for example a query of menu-id=7. A missing or
     * non-numeric value makes parseInt throw, which the catch turns into -1. A positive id also
     * stays in menuId, so a later showPopup() sends the same menu command again before any queued
     * popup.
     */
    public void onHandleIntent(Intent intent){
        try{
            Uri uriData = intent.getData();
            if(uriData != null){
                try{
                    int _menuId = Integer.parseInt(uriData.getQueryParameter("menu-id"));
                    Log.d(TAG,"menu-id:"+_menuId);
                    menuId= _menuId ;
                    if(_menuId > 0){
                        // The item's command becomes the broadcast category and its params the
                        // data, which mMessageReceiver or mGlobalMessageReceiver then dispatch.
                        MobMenuItem menuItem = GameConfigManager.getInstance().getMobMenu().getMobMenuItemById(_menuId);
                        if(menuItem != null){
                            Intent broadcastIntent = new Intent("com.caldaza.broadcast");
                            broadcastIntent.putExtra("category",menuItem.getCommand());
                            broadcastIntent.putExtra("data",menuItem.getParams());
                            if (activity != null) {
                                LocalBroadcastManager.getInstance(CaldaZaSDK.getApplicationContext()).sendBroadcast(broadcastIntent);
                            }
                        }

                    }
                } catch (Exception ex ){
                    menuId = -1;
                }
            } else {
                menuId = -1;
            }


        } catch (Exception ex){
            ex.printStackTrace();
        }


    }


    /**
     * Picks the first context it can reach: the stored application context when there is no host
     * activity, then the current activity's application context, otherwise the host's application
     * context.
     */
    public static Context getApplicationContext(){
        if(CaldaZaSDK.activity == null && CaldaZaSDK.applicationContext != null) {
            return CaldaZaSDK.applicationContext;
        } else if(null == CaldaZaSDK.activity && null != CaldaZaSDK.currentActivity) {
            return CaldaZaSDK.currentActivity.getApplicationContext();
        } else {
            return CaldaZaSDK.activity.getApplicationContext();
        }
    }



    /**
     * The host must forward its onActivityResult here; results are routed purely by request code
     * to the component that started each flow, and unknown codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i(TAG, "onActivityResult:requestCode=" + requestCode + ";resultCode=" + resultCode);
        switch (requestCode) {
            case 0:
                try {
                    GoogleAuthManager.getInstance().onActivityResult(requestCode, resultCode, intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 10001:
                try {
                    CmdPayment.getInstance().handleResult(activity, requestCode, resultCode, intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 20002:
                try {
                    CmdDashboard.getInstance().handleResult(activity, requestCode, resultCode, intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            // These four request codes are all handed to FacebookManager, which then handles the
            // result itself.
            case 64206:
            case 64207:
            case 64210:
            case 64213:
                try {
                    FacebookManager.getInstance().onActivityResult(requestCode, resultCode, intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 64725:
                try {
                    Log.d(TAG, "ResultCode: " + resultCode);
                    ZaloSDK.Instance.onActivityResult(activity, requestCode, resultCode, intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            // 888 is the code used when the overlay settings screen is opened from the permission
            // dialog, so returning from it re-checks the permission and shows the notification
            // button if it was granted.
            case 888:
                try {
                    requestOverlayPermission(activity);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }

    }

    /**
     * The host forwards focus changes here; the flags are applied again each time focus returns
     * because the system brings the bars back after dialogs and other interruptions, and the
     * sticky immersive flag hides them again after a swipe.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Show popup login & option for login success
    public void login() {
        try {
            Log.i(TAG, "login");

            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
                Log.d(TAG, "login: config null");
                return;
            }

            if (isLoggedIn()){
                Log.d(TAG, "login: logged in");
                return;
            }
            // Resetting loginProcessDone makes logout() a no-op until the hello banner finishes or
            // a login failure forces it.
            loginProcessDone = false;
            shouldShowFloatButton= false;
            CaldaZaHelper.hideFloatButton();

            // The else branch is reached only with a null activity, because the logged-in case has
            // already returned above.
            if (!isLoggedIn() && activity != null) {
                Intent intent = new Intent(activity, CaldaZaActivity.class);
                intent.putExtra(CaldaZaActivity.KEY_DATA, "[{'action':'" + Constants.URL_USER + "'}]");
                intent.putExtra(CaldaZaActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR, false);
                intent.putExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, false);
                intent.putExtra(CaldaZaActivity.KEY_IS_LOGIN_FORM, true);
                activity.startActivity(intent);

                try {
                    FunTrackingUtil.getInstance().trackOpenFormLogin(activity);
                    // The load time is the time since the "start_session" preference, for example
                    // 12,000 ms if that preference was written 12 seconds ago; it is reported only
                    // for the first login form since launch, not after a logout.
                    long loadTime = System.currentTimeMillis() - Preference.getLong(activity, "start_session", 0);
                    if (!isLogout) {
                        FunTrackingUtil.getInstance().trackLoadTime(activity, loadTime);
                    }

                    // save event client
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EventClientManager.getInstance(currentActivity.getApplicationContext()).saveEventClient("normal", "ft_form_login_opened", null);
                        }
                    }).start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (offerWall.isShowing()) offerWall.close();
            } else {
                handleLogin();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * False from the moment login() starts until the hello banner's follow-up runnable sets it,
     * which lets logout() refuse to act halfway through a login.
     */
    private boolean loginProcessDone = false;

    /**
     * Forces loginProcessDone so the public logout() runs its steps even while a login is still in
     * progress; handleLogin's failure path relies on this.
     */
    private void logout(boolean forceLogout) {
        loginProcessDone = true;
        logout();
    }

    /**
     * Runs the server logout task, hides the float button, drops any pending popups and clears
     * both float-button preferences, so the next login starts with a visible button and an empty
     * queue.
     */
    public void logout() {
        try {
            if (!loginProcessDone) {
                Log.d(TAG, "logout: login not done");
                return;
            }
            Log.i(TAG, "logout");
            LogoutTask task = new LogoutTask();
            task.execute();
            CaldaZaHelper.hideFloatButton();
            queuePopups.clear();
            Preference.remove(activity, "shared_pref_float_button_dismiss_time");
            Preference.remove(currentActivity, "shared_pref_hide_float_button");

            FunTrackingUtil.getInstance().trackingLogout(currentActivity);
            isLogout = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    EventClientManager.getInstance(activity).saveEventClient("end", "ft_logout", null);
                }
            }).start();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Guards run in order: config present, dashboard enabled for this game, user logged in. Only
     * then is the dashboard activity launched and the open tracked.
     */
    public void dashboard() {
        try {
            Log.i(TAG, "dashboard");
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
                return;
            }
            if (!Utils.isDashboardEnabled(activity)) {
                Log.i(TAG, "Dashboard is disabled");
                return;
            }
            if (!isLoggedIn()) {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
            } else {

                try {
                    CaldaZaHelper.hideFloatButton();
                    Intent intent = new Intent(activity, CaldaZaActivity.class);
                    intent.putExtra(CaldaZaActivity.KEY_IS_DASHBOARD_FORM, true);
                    activity.startActivity(intent);

                    FunTrackingUtil.getInstance().trackOpenDashboard(currentActivity);
                    // save event client
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EventClientManager.getInstance(activity).saveEventClient("normal", "open_dashboard", null);
                        }
                    }).start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (offerWall.isShowing()) offerWall.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Accepts either a bare JSON array of items, passed through unchanged, or an object. The
     * object needs an "items" array and may carry "autohide_header_bar" and "enable_side_menu",
     * both true when absent. For example {"items":[{"action":"u"}],"enable_side_menu":false} gives
     * KEY_DATA=[{"action":"u"}], side menu off and header auto-hide on. Parse errors are caught by
     * the outer catch and only logged.
     */
    private void dashboard(String data) throws JSONException {
        try {
            Log.i(TAG, "dashboard:" + data.toString());
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
                return;
            }
            if (!Utils.isDashboardEnabled(activity)) {
                Log.i(TAG, "Dashboard is disabled");
                return;
            }
            if (!isLoggedIn()) {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
            } else {
                CaldaZaHelper.hideFloatButton();

                Intent intent = new Intent(activity, CaldaZaActivity.class);
                if (this.isJsonArray(data)) {
                    intent.putExtra(CaldaZaActivity.KEY_DATA, data);
                } else {
                    JSONObject jsonObject = new JSONObject(data);
                    boolean isEnableHeaderBarAutoHide;
                    boolean isEnableSideMenu;

                    if (jsonObject.has("autohide_header_bar")) {
                        isEnableHeaderBarAutoHide = jsonObject.getBoolean("autohide_header_bar");
                    } else {
                        isEnableHeaderBarAutoHide = true;
                    }

                    if (jsonObject.has("enable_side_menu")) {
                        isEnableSideMenu = jsonObject.getBoolean("enable_side_menu");
                    } else {
                        isEnableSideMenu = true;
                    }

                    intent.putExtra(CaldaZaActivity.KEY_DATA, jsonObject.getJSONArray("items").toString());
                    intent.putExtra(CaldaZaActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR, isEnableHeaderBarAutoHide);
                    intent.putExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, isEnableSideMenu);
                }
                intent.putExtra(CaldaZaActivity.KEY_IS_DASHBOARD_FORM, true);
                activity.startActivity(intent);
                try {
                    FunTrackingUtil.getInstance().trackOpenDashboard(currentActivity);
                    // save event client
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EventClientManager.getInstance(activity).saveEventClient("normal", "open_dashboard", null);
                        }
                    }).start();
                } catch (Exception ex) {
                }

                if (offerWall.isShowing()) offerWall.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps one URL as [{"action":url}], the item-list format CaldaZaActivity takes in KEY_DATA;
     * it falls back to "[]" if building the JSON fails.
     */
    private static String actionData(String url) {
        try {
            return new JSONArray().put(new JSONObject().put("action", url)).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "[]";
        }
    }

    /**
     * Looks only at the first JSON value: "[...]" gives true, while "{...}", plain text or
     * malformed input give false.
     */
    private boolean isJsonArray(String data){
        boolean result = false;
        try {
            Object json = new JSONTokener(data).nextValue();
            result = (json instanceof JSONArray);
            Log.d(TAG, "isJSONArray: " + result);
        } catch (JSONException e) {
            Log.d(TAG, "isJSONArray: catch exception");
            e.printStackTrace();
        }
        return result;
    }

    public void payment() {
        payment(null);
    }

    /**
     * A non-empty state is appended as a query, so state "abc" opens URL_PAYMENT + "?state=abc";
     * null or "" opens the bare payment URL.
     */
    public void payment(String state) {
        try {
            Log.i(TAG, "payment:" + state);
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
                return;
            }
            if (!isLoggedIn()) {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
            } else {
                CaldaZaHelper.hideFloatButton();

                String paymentUrl = Constants.URL_PAYMENT;
                if (!TextUtils.isEmpty(state)) {
                    paymentUrl += "?state=" + state;
                }
                Log.d(TAG, paymentUrl);
                Intent intent = new Intent(activity, CaldaZaActivity.class);
                intent.putExtra(CaldaZaActivity.KEY_DATA, actionData(paymentUrl));
                intent.putExtra(CaldaZaActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR, false);
                intent.putExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, false);
                intent.putExtra(CaldaZaActivity.KEY_IS_PAYMENT_FORM, true);
                activity.startActivity(intent);

                FunTrackingUtil.getInstance().trackOpenFormPayment(currentActivity);
                // save event client
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EventClientManager.getInstance(activity).saveEventClient("normal", "ft_payment_opened", null);
                    }
                }).start();
                if (offerWall.isShowing()) offerWall.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns {vip, vipImage} for the logged-in user. When vipImage is null both slots become "".
     * If reading the user throws, both slots stay null.
     */
    public String[] funShow() {
        String[] param = new String[2];
        try {
            UserInfo.User user = GameConfigManager.getInstance().getUserInfo().getUser();
            if (user.getVip() != null) {
                param[0] = user.getVip();
            }

            if (user.getVipImage() != null) {
                param[1] = user.getVipImage();
            } else {
                param[0] = "";
                param[1] = "";
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return param;
    }

    /**
     * Shows the URL in the back-button dialog fragment rather than in an activity, with header
     * auto-hide off.
     */
    public void topRankUrl(String url) {
        try {
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
                return;
            }
            if (!isLoggedIn()) {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
            } else {
                showFragmentHaveBackButton(url, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void customUrl(String url) {
        try {
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
                return;
            }
            if (!isLoggedIn()) {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
            } else {

                showFragment(url, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only one dialog fragment is kept under "tag_fragment": if one is already attached it just
     * loads the new URL, otherwise a new one is added. commitAllowingStateLoss lets the add go
     * through even after the host has saved its state.
     */
    private void showFragment(String url, boolean isEnableHeaderBarAutoHide) {
        try {
            if (url == null || url.equals("")) {
                Log.d(TAG, "url null");
                return;
            }

            FragmentManager fm = activity.getFragmentManager();
            CaldaZaSocialDialogFragment caldaZaSocialDialogFragment = (CaldaZaSocialDialogFragment) fm.findFragmentByTag("tag_fragment");
            CaldaZaHelper.hideFloatButton();
            isShowSocialDialog = true;
            if (caldaZaSocialDialogFragment == null) {
                caldaZaSocialDialogFragment = new CaldaZaSocialDialogFragment(new MUrl(url, isEnableHeaderBarAutoHide));
                // On dismiss the float button comes back only if the user has not hidden it and
                // the dashboard is enabled; isShowSocialDialog is cleared first so the
                // float-button checks elsewhere stop blocking.
                caldaZaSocialDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isShowSocialDialog = false;

                        if (!isShowSocialDialog) {
                            boolean isHideFloatButton = Preference.getBoolean(activity, "shared_pref_hide_float_button", false);
                            boolean isDashboardEnabled = Utils.isDashboardEnabled(activity);
                            if (!isHideFloatButton && isDashboardEnabled) {
                                CaldaZaHelper.showFloatButton(true,isShowingHello);
                            }
                        }
                    }
                });
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(caldaZaSocialDialogFragment, "tag_fragment");
                transaction.commitAllowingStateLoss();
            } else {
                try {
                    caldaZaSocialDialogFragment.loadUrlWithMobHeaders(new MUrl(url, isEnableHeaderBarAutoHide));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Same reuse-or-create flow as showFragment, but with the fragment that has a back button;
     * both share the "tag_fragment" tag and the isShowSocialDialog flag.
     */
    private void showFragmentHaveBackButton(String url, boolean isEnableHeaderBarAutoHide) {
        try {
            if (url == null || url.equals("")) {
                Log.d(TAG, "url null");
                return;
            }

            FragmentManager fm = activity.getFragmentManager();
            CaldaZaHaveBackButtonFragment caldaZaHaveBackButtonFragment = (CaldaZaHaveBackButtonFragment) fm.findFragmentByTag("tag_fragment");

            CaldaZaHelper.hideFloatButton();
            isShowSocialDialog = true;

            if (caldaZaHaveBackButtonFragment == null) {
                caldaZaHaveBackButtonFragment = new CaldaZaHaveBackButtonFragment(new MUrl(url, isEnableHeaderBarAutoHide));
                caldaZaHaveBackButtonFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isShowSocialDialog = false;

                        if (!isShowSocialDialog) {
                            boolean isHideFloatButton = Preference.getBoolean(activity, "shared_pref_hide_float_button", false);
                            boolean isDashboardEnabled = Utils.isDashboardEnabled(activity);
                            if (!isHideFloatButton && isDashboardEnabled) {
                                CaldaZaHelper.showFloatButton(true,isShowingHello);
                            }
                        }
                    }
                });
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(caldaZaHaveBackButtonFragment, "tag_fragment");
                transaction.commitAllowingStateLoss();
            } else {
                try {
                    caldaZaHaveBackButtonFragment.loadUrlWithMobHeaders(new MUrl(url, isEnableHeaderBarAutoHide));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void close() {
        close(true);
    }

    /**
     * Broadcasts "dashboard_close" to close open SDK screens, then queues the float button. With
     * isShowNextPopup false the caller decides when the queue resumes.
     */
    private void close(boolean isShowNextPopup) {
        try {
            Intent intent = new Intent("com.caldaza.broadcast");
            intent.putExtra("category", "dashboard_close");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            queuePopups.add(POPUP_FLOAT_BUTTON);
            if (isShowNextPopup) showPopup();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the chosen server and character remotely and tags later client events with the same
     * role and area.
     */
    public void setUserConfig(String serverId, String serverName, String characterId, String characterName) {
        try {
            Log.i(TAG, "setUserConfig: area_id=" + serverId + ";role_id=" + characterId + ";area_name=" + serverName + ";role_name=" + characterName);
            SaveCharacterTask task = new SaveCharacterTask(serverId, serverName, characterId, characterName);
            task.execute();

            // save event client set role
            EventClientManager.getInstance(activity).setCaldazaRoleId(characterId);
            EventClientManager.getInstance(activity).setCaldazaRoleName(characterName);
            EventClientManager.getInstance(activity).setCaldazaAreaId(serverId);
            EventClientManager.getInstance(activity).setCaldazaAreaName(serverName);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Login state is defined only by a non-empty access token in GameConfigManager; no user-info
     * check is made.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(GameConfigManager.getInstance().getAccessToken());
    }

    /**
     * Requires a network connection first and creates the offer wall lazily. The same config,
     * dashboard and login guards as dashboard() follow. The listener restores the float button
     * through a broadcast when the wall closes.
     */
    private void showOfferWall() {
        try {

            if (!Utils.isOnline(activity)) {
                Toast.makeText(activity, activity.getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
                return;
            }
            if (offerWall == null) offerWall = new OfferWallFragment(activity);

            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
                return;
            }
            if (!Utils.isDashboardEnabled(activity)) {
                Log.i(TAG, "Dashboard is disabled");
                return;
            }
            if (!isLoggedIn()) {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
            } else {
                CaldaZaHelper.hideFloatButton();
                Intent intent = new Intent(activity, CaldaZaActivity.class);
                intent.putExtra(CaldaZaActivity.KEY_DATA, "offerwall");
                activity.startActivity(intent);
                if (offerWall.isShowing()) offerWall.close();
            }

            offerWall.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    CaldaZaHelper.hideFloatButton();
                }

                @Override
                public void onAdClosed() {
                    Intent intent = new Intent("com.caldaza.broadcast");
                    intent.putExtra("category", "float_button");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }

                @Override
                public void onAdLoadedError(int errCode, String errMessage) {

                }

                @Override
                public void onAdLoaded() {

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches user info with the stored token. On success the info is stored and
     * mListener.onLoginSuccessful runs, which builds the popup queue. On failure logout(true)
     * clears the session and the listener gets error 10000.
     */
    private void handleLogin() {
        try {
            new GetInfoAfterAuthenTask(new GetInfoAfterAuthenTask.Listener() {
                @Override
                public void onSuccess(UserInfo userInfo) {
                    try {
                        GameConfigManager.getInstance().setUserInfo(userInfo);
                        if (userInfo != null) {
                            String accountId = GameConfigManager.getInstance().getUserInfo().getUser().getAccountId();
                            String accessToken = GameConfigManager.getInstance().getAccessToken();
                            mListener.onLoginSuccessful(accountId, accessToken);

                            // Timer settings are stored as Gson JSON so FloatButtonTimerHelper can
                            // read them back without this object.
                            if (userInfo.isEnableTimer()) {
                                FloatButtonTimerHelper.enableFloatButtonTimer(activity, userInfo.isEnableTimer());
                                FloatButtonTimerHelper.saveFloatButtonTimer(activity, new Gson().toJson(userInfo.getTimerData()));
                            }

                            // The current Firebase registration token is sent after every login so
                            // the server can link push messages to this user.
                            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                            Log.i(TAG, "Firebase Token/regId: " + refreshedToken);
                            MobFirebaseInstanceIDService.getInstance().sendRegistrationToServer(activity, refreshedToken);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    logout(true);
                    mListener.onError(10000, "Unable to login to CaldaZa server");
                }
            }).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On a change to portrait or landscape it asks the float button to re-evaluate through the
     * local broadcast, for example to reposition it for the new screen shape.
     */
    private ComponentCallbacks mComponentCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            try {
                Log.d(TAG, "onConfigurationChanged");

                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Log.d(TAG, "onConfigurationChanged : " + newConfig.orientation);
                    Intent intent = new Intent("com.caldaza.broadcast");
                    intent.putExtra("category", "float_button");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onLowMemory() {

        }
    };

    /**
     * count counts pauses since the last resume. Moving between activities is pause A (1), resume
     * B (0), stop A (0), so no timer starts. Going to the background is pause (1), stop (1), so a
     * session timer starts and a later resume cancels it.
     */
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        private final String TAG = Application.ActivityLifecycleCallbacks.class.getSimpleName();

        int count = 0;
        CountDownTimer sessionTimer;
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            try {
                Log.i(TAG, "onActivityCreated:" + activity.getClass().getSimpleName());
                currentActivity = activity;
                // Only the host's own launch opens CaldaZaActivity directly from the "link" extra;
                // the "url" extra read next is discarded here.
                if(activity.equals(CaldaZaSDK.activity)) {
                    Intent i = activity.getIntent();
                    if (i != null && i.getExtras() != null) {
                        String deepLink = i.getExtras().getString("link");
                        i.getExtras().getString("url");
                        if(deepLink != null){
                            Intent intent = new Intent(CaldaZaSDK.activity, CaldaZaActivity.class);
                            intent.putExtra(CaldaZaActivity.KEY_DATA, actionData(deepLink));
                            CaldaZaSDK.activity.startActivity(intent);
                        }
                    }
                }
            }catch (Exception ex ) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            try {
                Log.i(TAG, "onActivityStarted:" + activity.getClass().getSimpleName());
                currentActivity = activity;
                if (activity.equals(CaldaZaSDK.activity)) {

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Every resume resets the pause count and cancels a pending session-end timer, so brief
        // trips to the background do not end the session.
        @Override
        public void onActivityResumed(Activity activity) {
            try {
                Log.i(TAG, "onActivityResumed:" + activity.getClass().getSimpleName());
                count = 0;
                if (sessionTimer != null) {
                    sessionTimer.cancel();
                }
                currentActivity = activity;
                if (activity.equals(CaldaZaSDK.activity)) {
                    Log.d(TAG,"menu-id onActivityResumed:" + menuId);
                    // Retries the config fetch on each host resume until it succeeds, since most
                    // entry points do nothing without it.
                    if(GameConfigManager.getInstance().getGameConfig() == null){
                        getGameInfoRemote();
                    }
                    if(isShowNotiMode){
                        requestOverlayPermission(CaldaZaSDK.activity);
                    }

                    try {
                        // Registration here is paired with the unregister in onActivityPaused, so
                        // dashboard, float-button and push commands are handled only while the
                        // host is in front.
                        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver, new IntentFilter("com.caldaza.broadcast"));
                        CookieSyncManager.getInstance().startSync();
                        Intent intent = new Intent("com.caldaza.broadcast");
                        intent.putExtra("category", "float_button");
                        // Local broadcasts are delivered later on the main thread, so this
                        // float-button request reaches the receiver registered just above.
                        LocalBroadcastManager.getInstance(CaldaZaSDK.activity).sendBroadcast(intent);
                        Log.d(TAG,"shouldShowPopup:" + shouldShowPopup);
                        if(shouldShowPopup) {
                            showPopup();
                            shouldShowPopup = false;
                        }

                        Log.e(TAG,"isShowAds: " + isShowAds);
                        // Popup ads load on resume only for a logged-in user who has not just
                        // paid, and only while the upgrade dialog is not showing.
                        if(isLoggedIn() && isShowAds && isUpgradeDialogHidden())
                        {
                            Log.e(TAG,"Go inside :" + isShowAds + ", isUpgradeDialogHidden():" + isUpgradeDialogHidden());
                            doLoadPopupAds();
                        }

                        if (accelerometerPresent){
                            sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Asks for storage read permission only when it has not been granted yet.
        @SuppressLint("InlinedApi")
        private void requestReadExternalPermission() {
            if (!PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionUtils.requestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            try {
                Log.i(TAG, "onActivityPaused:" + activity.getClass().getSimpleName());

                count += 1;
                currentActivity = activity;
                hideNotiFloatButton();

                // For 500 ms after an SDK screen pauses, justResumeFromMobActivity reads true; the
                // delayed runnable resets it.
                if(activity.getClass().getSimpleName().equalsIgnoreCase("CaldaZaActivity")) {
                    justResumeFromMobActivity = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                justResumeFromMobActivity = false;
                            } catch (Exception ex ){
                                ex.printStackTrace();
                            }

                        }
                    }, 500);

                }

                // Mirrors the host's resume: stops the sensor, hides the float button, stops
                // cookie sync and removes the command receiver.
                if (activity.equals(CaldaZaSDK.activity)) {

                    if (accelerometerPresent){
                        sensorManager.unregisterListener(accelerometerListener);
                    }

                    CaldaZaHelper.hideFloatButton();
                    CookieSyncManager.getInstance().stopSync();
                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void onActivityStopped(final Activity stoppedActivity) {
            try {
                Log.i(TAG, "onActivityStopped:" + stoppedActivity.getClass().getSimpleName());
                if (stoppedActivity.equals(CaldaZaSDK.activity)) {
                    CaldaZaHelper.hideFloatButton();
                }

                // A stop right after a pause with no resume in between means the app went to the
                // background. The timer waits getTimeLiveSession() ms and then reports the time
                // since "start_session" as the session length.
                if (count != 0) {
                    Log.d(TAG,"onActivity Go here 1");
                    long timeLiveSession = getTimeLiveSession();
                    if (sessionTimer != null) {
                        sessionTimer.cancel();
                    }
                    sessionTimer = new CountDownTimer(timeLiveSession, timeLiveSession) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            long endSession = System.currentTimeMillis();
                            long startSession = Preference.getLong(stoppedActivity, "start_session", 0);
                            long sessionDuration = endSession - startSession;
                            endSession(sessionDuration);
                        }
                    }.start();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            try {
                if (activity.equals(CaldaZaSDK.activity)) {
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            try {
                Log.i(TAG, "onActivityDestroyed:" + activity.getClass().getSimpleName());
                // When the host is destroyed an "end" event is saved for a logged-in user. The
                // global receiver is removed and the float-button hide flag is cleared so the next
                // launch can show the button.
                if (activity.equals(CaldaZaSDK.activity)) {
                    if (isLoggedIn()) {
                        EventClientManager.getInstance(activity).saveEventClient("end", null, null);
                    }

                    // The class-name check compares the host activity, so isShowAds is reset
                    // unless the host itself is CaldaZaActivity or FacebookActivity.
                    if(!activity.getClass().getSimpleName().equals("CaldaZaActivity") && !activity.getClass().getSimpleName().equals("FacebookActivity")) {
                        isShowAds = true;
                    }

                    Log.i(TAG, "removeAllCookie");
                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGlobalMessageReceiver);

                    Preference.remove(activity, "shared_pref_hide_float_button");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };


    /**
     * Watches the z axis. A flip is a sign change into a negative value, for example oldZ 9.8 then
     * z -9.7 gives a product below zero. oldZ starts at 0, so the first reading can never count as
     * a flip.
     */
    private SensorEventListener accelerometerListener = new SensorEventListener() {
        private float oldZ;
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                float z;
                z = event.values[2];

                // device flipped face down: show the float button again
                if(z < 0 && (oldZ * z) < 0){
                    Preference.remove(activity, "shared_pref_float_button_dismiss_time");
                    Preference.remove(activity, "shared_pref_hide_float_button");

                    Intent intent = new Intent("com.caldaza.broadcast");
                    intent.putExtra("category", "float_button");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }

                oldZ = z;
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

    };

    /**
     * Handles UI commands while the host is resumed. Categories are matched case-insensitively,
     * and an intent without "category" is ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver::onReceive");
            try {
                String category = intent.getStringExtra("category");
                Log.e(TAG, "category:" + category);
                if (category == null)
                    return;
                if ("dashboard".equalsIgnoreCase(category)) {
                    String data = intent.getStringExtra("data");
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            dashboard(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        dashboard();
                    }
                } else if ("float_button".equalsIgnoreCase(category)) {
                    try {
                        String message = intent.getStringExtra("message");
                        Log.d(TAG, "message:" + message);
                        if ("hide".equalsIgnoreCase(message)) {
                            CaldaZaHelper.hideFloatButton();
                        } else {
                            Log.d(TAG, "alo alo : " + Utils.isDashboardEnabled(activity));
                            if (GameConfigManager.getInstance().getGameConfig() != null && isLoggedIn() && !offerWall.isShowing() &&
                                    Utils.isDashboardEnabled(activity) && shouldShowFloatButton && !isShowSocialDialog&&!CaldaZaHelper.isStartShowMiniMenu()) {
                                Log.d(TAG, "vao day");
                                // Unread notifications mark the button unless the user hid it.
                                if(GameConfigManager.getInstance().isHasUnreadNotifications() && !Preference.getBoolean(activity, "shared_pref_hide_float_button", false)){
                                    CaldaZaHelper.notifyFloatButton();
                                }
                                long timeNow = Calendar.getInstance().getTimeInMillis();
                                long timeDismiss = Preference.getLong(activity, "shared_pref_float_button_dismiss_time", -1);
                                // -1 means never dismissed, so the button is shown at once. The
                                // first argument passes the negated current visibility to
                                // showFloatButton.
                                if (timeDismiss < 0 && !isShowSocialDialog) {
                                    Log.d(TAG, "Xin chao " + timeDismiss);
                                    Preference.remove(activity, "shared_pref_hide_float_button");
                                    CaldaZaHelper.showFloatButton(!CaldaZaHelper.isShowingFloatButton(), isShowingHello);
                                    return;
                                }

                                // For example a button dismissed 25 hours ago gives 90,000,000 ms,
                                // which logs as 25 hours and exceeds 86,400,000. It is shown and
                                // the dismiss time is cleared; under 24 hours it stays hidden.
                                long intervalTime = timeNow - timeDismiss;
                                LogUtils.log(activity, TAG, String.format("total time float button dismissed: %s hours", intervalTime / (60 * 60 * 1000L)));
                                if (intervalTime >= TIMEOUT_DISMISS_FLOAT_BUTTON && !isShowSocialDialog) {
                                    Log.d(TAG, "Xin chao 1 ");
                                    Preference.remove(activity, "shared_pref_hide_float_button");
                                    CaldaZaHelper.showFloatButton(!CaldaZaHelper.isShowingFloatButton(), isShowingHello);
                                    Preference.remove(activity, "shared_pref_float_button_dismiss_time");
                                }
                                Log.d(TAG, "vao day hooo");
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if ("gcm".equalsIgnoreCase(category)) {
                    try {
                        if (GameConfigManager.getInstance().getGameConfig() != null && isLoggedIn() && !offerWall.isShowing() &&
                                Utils.isDashboardEnabled(activity) && !isShowSocialDialog&&!CaldaZaHelper.isStartShowMiniMenu()) {
                            boolean isMobBotHide = Preference.getBoolean(activity, "shared_pref_hide_float_button", false);
                            if (!isMobBotHide) {
                                CaldaZaHelper.notifyFloatButton();
                            }
                        }

                        if (intent.getBooleanExtra("show-timer", false)) {
                            CaldaZaHelper.showTimer();
                        }

                        if (intent.getBooleanExtra("play_gif", false)) {
                            GifHelper.playGif(activity);
                        }

                        if (intent.hasExtra("gif_data")) {
                            String gifData = intent.getStringExtra("gif_data");
                            GifHelper.fetchFramesImage(activity, GifData.parse(gifData));
                            GifHelper.playGif(activity);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if ("mobOpenOfferWall".equalsIgnoreCase(category)) {
                    showOfferWall();
                } else if ("mobOpenFanPage".equalsIgnoreCase(category)) {
                    try {
                        String data = intent.getStringExtra("data");
                        CmdDashboard.getInstance().mobOpenFBFanpage(activity, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("mobOpenGroup".equalsIgnoreCase(category)) {
                    try {
                        String data = intent.getStringExtra("data");
                        CmdDashboard.getInstance().mobOpenFBGroup(activity, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if ("mobOpenBrowser".equalsIgnoreCase(category)) {
                    try {
                        String data = intent.getStringExtra("data");
                        CmdDashboard.getInstance().mobOpenBrowser(activity, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("CaldaZaUpgradeDialog.btnUpgradeInfo".equalsIgnoreCase(category)) {
                    shouldShowPopup = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Stays registered from init() until the host is destroyed. It receives login completion,
     * payment results and reload requests, often sent while an SDK activity is in front.
     */
    private BroadcastReceiver mGlobalMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "GlobalMessageReceiver::onReceive");
            try {
                String category = intent.getStringExtra("category");
                Log.d(TAG, "GlobalMessageReceiver::onReceive " + category);
                if (category == null) return;
                if ("login".equalsIgnoreCase(category)) {
                    handleLogin();
                } else if ("payment".equalsIgnoreCase(category)) {
                    // A true "status" forwards every order field to the listener unchanged; false
                    // reports error 10002 with the broadcast's "message".
                    boolean status = intent.getBooleanExtra("status", false);
                    if (status) {
                        final String userId = intent.getStringExtra("user_id");
                        final String orderId = intent.getStringExtra("order_id");
                        final String orderProduct = intent.getStringExtra("order_product");
                        final String orderInfo = intent.getStringExtra("order_info");
                        final String orderTime = intent.getStringExtra("order_time");
                        final String platformPrice = intent.getStringExtra("platform_price");
                        final String gamePrice = intent.getStringExtra("game_price");
                        final String state = intent.getStringExtra("state");
                        final String gameRoleId = intent.getStringExtra("game_role_id");
                        final String gameAreaId = intent.getStringExtra("game_area_id");
                        final String isSandbox = intent.getStringExtra("is_sandbox");
                        mListener.onPaySuccessful(userId, orderId, orderProduct, orderInfo, orderTime, platformPrice, gamePrice, state, gameRoleId, gameAreaId, isSandbox);
                    } else {
                        final String message = intent.getStringExtra("message");
                        mListener.onError(10002, message);
                    }
                } else if ("reload".equalsIgnoreCase(category)) {
                    CaldaZaActivity.shouldReload = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    public void callShowPopup() {
        showPopup();
    }

    /**
     * Each call handles at most one queue entry, and each branch decides how the queue continues.
     * The hello and upgrade-dialog entries restart it when they finish, the float-button and ads
     * entries recurse at once, and the notification entry ends the chain. An empty queue or a
     * visible hello banner stops it.
     */
    private void showPopup() {
        if (queuePopups == null || queuePopups.isEmpty()) {
            return;
        }
        if (isShowingHello) return;

        // A pending deep-link menu id takes priority: its command is broadcast and the id cleared,
        // and the queue is left untouched for the next call.
        if (menuId > 0){

            MobMenuItem menuItem = GameConfigManager.getInstance().getMobMenu().getMobMenuItemById(menuId);
            menuId = -1;
            if(menuItem != null) {
                try {
                    Intent intent = new Intent("com.caldaza.broadcast");
                    intent.putExtra("category", menuItem.getCommand());
                    intent.putExtra("data", menuItem.getParams());
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }catch (Exception ex ){
                    ex.printStackTrace();
                }
                return;
            }
        }

        try {
            final String popup = queuePopups.get(0);
            Log.d(TAG, "Show popup: " + popup);
            queuePopups.remove(0);
            if (POPUP_HELLO.equalsIgnoreCase(popup)) {
                // countShowHello is 1 right after a login, so the banner shows once. If it is
                // already 2 or more, the entry is dropped and no further popup is started from
                // this call.
                if (countShowHello < 2) {
                    showHello(activity, 4000, new Runnable() {
                        @Override
                        public void run() {
                            // When the banner hides, the login counts as complete, which enables
                            // logout(), and the queue resumes.
                            loginProcessDone = true;
                            showPopup();
                            Log.d(TAG, "showHello 3:");
                        }
                    });
                }
            } else if (POPUP_ACCOUNT.equalsIgnoreCase(popup)) {
                // The dialog must be created on the UI thread; any earlier upgrade dialog is
                // dismissed first so only one is ever held in upgradeDialog.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (upgradeDialog != null) {
                                upgradeDialog.dismiss();
                            }
                        } catch (Exception ex) {
                        }

                        upgradeDialog = new CaldaZaUpgradeDialog(activity);
                        upgradeDialog.setCancelable(false);
                        upgradeDialog.setOnCancelClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utils.hideLoading();

                                // The queue resumes one second after the user closes the upgrade
                                // dialog.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPopup();
                                    }
                                }, 1000);

                            }
                        });
                        upgradeDialog.show();
                    }
                });
            } else if (POPUP_NTFS.equalsIgnoreCase(popup)) {
                // Picks the highest-priority pending notification item; strict > keeps the
                // earliest on ties, so priorities [3,5,5] select index 1. close(false) queues the
                // float button, and the command is broadcast 500 ms later. With no matching items
                // the dashboard opens instead.
                ArrayList<Integer> menuIds = NotificationUtils.getNtfs(getApplicationContext());
                ArrayList<MobMenuItem> menuItems = GameConfigManager.getInstance().getMobMenu().getMobMenuItemsByIds(menuIds);
                if((menuItems.size()) > 0  && !menuItems.isEmpty()) {
                    MobMenuItem menuItem = menuItems.get(0);
                    for (int i = 1; i < menuItems.size(); ++i) {
                        if (menuItems.get(i).getPriority() > menuItem.getPriority()) {
                            menuItem = menuItems.get(i);
                            Log.e(TAG, "menuItem value:" + menuItem);
                        }
                    }

                    close(false);
                    final MobMenuItem fMenuItem = menuItem;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent("com.caldaza.broadcast");
                            intent.putExtra("category", fMenuItem.getCommand());
                            intent.putExtra("data", fMenuItem.getParams());
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    }, 500);
                } else {
                    close(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dashboard();
                        }
                    }, 500);
                }


            } else if (POPUP_FLOAT_BUTTON.equalsIgnoreCase(popup)) {
                // From here on the "float_button" broadcast may actually show the button.
                shouldShowFloatButton = true;
                Intent intent = new Intent("com.caldaza.broadcast");
                intent.putExtra("category", "float_button");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                showPopup();
            } else if (POPUP_ADS.equalsIgnoreCase(popup)) {
                Log.d(TAG,"go inside POPUP_ADS");
                 shouldShowFloatButton = true;
                if(popupAd == null) {
                    popupAd = new PopupAd(activity);
                    if(adStatus != StatusAd.AD_LOADING || adStatus != StatusAd.AD_OPENED) popupAd.loadAd();
                }

                // After one second the ad is shown only if overlays are allowed, the user is
                // logged in and the ad is loaded. An open upgrade dialog, offer wall or social
                // dialog sends the entry back to the queue. If the ad is not loaded yet the entry
                // is dropped, since onAdLoaded queues it again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG,"showPopup Ads");
                        if(!Utils.canDrawOverApp(activity)) {
                            queuePopups.add(POPUP_ADS);
                            return;
                        }
                        if(isLoggedIn() && adStatus == StatusAd.AD_LOADED) {
                            if (upgradeDialog != null) {
                                if (!upgradeDialog.isShowing()) {
                                    if(offerWall.isShowing()) {
                                        queuePopups.add(POPUP_ADS);
                                    }else if(!isShowSocialDialog) {
                                        adStatus = StatusAd.AD_SHOWING;
                                        popupAd.show();
                                    }else {
                                        queuePopups.add(POPUP_ADS);
                                    }
                                } else {
                                    queuePopups.add(POPUP_ADS);
                                }


                            } else {
                                if(offerWall.isShowing()) {
                                    queuePopups.add(POPUP_ADS);
                                }else if(!isShowSocialDialog) {
                                    adStatus = StatusAd.AD_SHOWING;
                                    popupAd.show();
                                }else {
                                    queuePopups.add(POPUP_ADS);
                                }

                            }
                        }
                    }
                }, 1000);
                showPopup();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Created in getGameInfoRemote()'s success path; until then doLoadPopupAds() returns without
     * loading.
     */
    private PopupAd popupAd;

    /**
     * The caller's listener is wrapped, not stored directly. The wrapper's work on login (queue
     * setup, tracking) and on payment (revenue tracking) runs first, and the caller's listener is
     * called afterwards.
     */
    public void setCaldaZaListener(CaldaZaListener listener) {
        this.mListener = new CaldaZaListener() {
            @Override
            public void onLoginSuccessful(String accountID, String accessToken) {
                try {
                    AppsFlyerLib.getInstance().setCustomerUserId(GameConfigManager.getInstance().getUserInfo().getUser().getUserId());
                    Log.d(TAG, "onLoginSuccessful: appsflyer UID: " + AppsFlyerLib.getInstance().getAppsFlyerUID(CaldaZaSDK.getApplicationContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Resetting the hello counter to 1 lets this login's banner show exactly once.
                    countShowHello = 1;
                    Log.i(TAG, "OnLoginListener::onLoginSuccessful");
                    Log.i(TAG, "accountID = " + accountID);

                    String userId = GameConfigManager.getInstance().getUserInfo().getUser().getUserId();

                    if(userId != null) {
                        AdsManager.setUserId(userId);

                        EventClientManager.getInstance(getApplicationContext());
                        EventClientManager.setUserId(userId);
                    }

                    // close(false) adds a float-button entry, and the clear() that follows removes
                    // it again, so the queue is rebuilt in a fixed order: hello, optional account
                    // upgrade when typeHello is at least 2, optional notifications, float button.
                    close(false);


                    CaldaZaHelper.hideFloatButton();
                    queuePopups.clear();
                    queuePopups.add(POPUP_HELLO);
                    if (GameConfigManager.getInstance().getUserInfo().getUserDaily().getTypeHello() >= 2) {
                        queuePopups.add(POPUP_ACCOUNT);
                    }
                    if(NotificationUtils.hasNtf(activity)) {
                        queuePopups.add(POPUP_NTFS);
                    }
                    queuePopups.add(POPUP_FLOAT_BUTTON);
                    doLoadPopupAds();
                    showPopup();
                    CaldaZaHelper.updateFloatButtonMenu();

                    try {
                        FunTrackingUtil.getInstance().trackLoginSuccess(activity);

                        // save event client
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                EventClientManager.getInstance(getApplicationContext()).saveEventClient("start", "af_login", null);
                            }
                        }).start();
                    } catch(Exception e) {
                    }

                    // The caller's callback runs last. If any step above throws, it receives
                    // onError(-1, message) instead.
                    listener.onLoginSuccessful(accountID, accessToken);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    listener.onError(-1, ex.getMessage());
                }

            }

            @Override
            public void onPaySuccessful(String userId, String orderId, String orderProduct,
                                        String orderInfo, String orderTime, String platformPrice,
                                        String gamePrice, String state, String gameRoleId, String gameAreaId, String isSandbox) {
                try {
                    // platformPrice is read as hundredths, so "1999" is reported as 19.99 in
                    // af_revenue. A non-numeric price skips tracking, but the payment is still
                    // forwarded.
                    double dPlatformPrice = Double.parseDouble(platformPrice) * 0.01d;
                    final HashMap eventValue = new HashMap();
                    eventValue.put("af_revenue", dPlatformPrice);
                    eventValue.put("af_content_type", "category_rev");
                    eventValue.put("af_content_id", "123456");
                    eventValue.put("af_currency", "USD");
                    eventValue.put("af_order_id", orderId);
                    FunTrackingUtil.getInstance().trackPaymentSuccess(activity, eventValue);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EventClientManager.getInstance(activity).saveEventClient("normal", "af_purchase", eventValue);
                        }
                    }).start();

                } catch (Exception e) {
                    e.printStackTrace();
                }


                listener.onPaySuccessful(userId, orderId, orderProduct, orderInfo, orderTime, platformPrice, gamePrice, state, gameRoleId, gameAreaId, isSandbox);
                // Popup ads stop on later host resumes until the host activity is destroyed.
                isShowAds = false;
            }

            @Override
            public void onError(int errCode, String error) {
                // Errors are only logged here and are not passed on to the caller's listener.
                try {
                    Log.d(TAG, "onError CaldaZaListener: " + error);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    public void endSession(long duration){
        FunTrackingUtil.getInstance().trackSession(currentActivity, duration);
    }

    /**
     * True while a web dialog fragment is open; it blocks the float button and popup ads until the
     * dialog's dismiss listener clears it.
     */
    boolean isShowSocialDialog = false;
    boolean isUpgradeDialog = false;

    /**
     * A standalone listener that only tracks login and payment, with the same 0.01 price scaling
     * as the wrapper; it does not touch the popup queue.
     */
    CaldaZaListener mDefaultListener = new CaldaZaListener() {

        @Override
        public void onLoginSuccessful(String accountID, String accessToken) {
            try {
                AppsFlyerLib.getInstance().setCustomerUserId(GameConfigManager.getInstance().getUserInfo().getUser().getUserId());
                Log.d(TAG, "onLoginSuccessful: appsflyer UID: " + AppsFlyerLib.getInstance().getAppsFlyerUID(CaldaZaSDK.getApplicationContext()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            FunTrackingUtil.getInstance().trackLoginSuccess(currentActivity);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    EventClientManager.getInstance(activity).saveEventClient("start", "ft_login_success_after_auth", null);

                }
            }).start();
        }

        @Override
        public void onPaySuccessful(String userId, String orderId, String orderProduct,
                                    String orderInfo, String orderTime, String platformPrice,
                                    String gamePrice, String state, String gameRoleId, String gameAreaId, String isSandbox) {
            try {
                double dPlatformPrice = Double.parseDouble(platformPrice) * 0.01d;
                final HashMap eventValue = new HashMap();
                eventValue.put("af_revenue", dPlatformPrice);
                eventValue.put("af_content_type", "category_rev");
                eventValue.put("af_content_id", "123456");
                eventValue.put("af_currency", "USD");
                eventValue.put("af_order_id", orderId);
                FunTrackingUtil.getInstance().trackPaymentSuccess(currentActivity, eventValue);

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        EventClientManager.getInstance(activity).saveEventClient("normal", "af_purchase", eventValue);
                    }
                }).start();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onError(int errCode, String error) {
            try {
                Log.d(TAG, "onError CaldaZaListener: " + error);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private StatusAd adStatus = StatusAd.AD_INIT;
    /**
     * Loads only when the "shared_pref_show_ads" preference is true and popupAd exists. If an ad
     * is already loading, open, showing or loaded, it just advances the queue. Otherwise it starts
     * a load whose onAdLoaded queues the ads entry and calls showPopup().
     */
    private void doLoadPopupAds() {
        try {
            boolean showAds;

            showAds = Preference.getBoolean(activity, "shared_pref_show_ads", false);


            if(showAds == false ) return;

            if(popupAd == null) return;
            if (adStatus == StatusAd.AD_LOADING || adStatus == StatusAd.AD_OPENED || adStatus == StatusAd.AD_SHOWING || adStatus == StatusAd.AD_LOADED) {
                showPopup();
                return;
            }

            if(popupAd != null) {
                popupAd.loadAd();
                adStatus = StatusAd.AD_LOADING;
                Log.d(TAG, "Ads loading....");

                popupAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        Log.d(TAG, "onAdOpened ");
                        adStatus = StatusAd.AD_OPENED;
                    }

                    @Override
                    public void onAdLoadedError(int errCode, String errMessage) {
                        Log.d(TAG, "Load ad error: " + errMessage);
                        adStatus = StatusAd.AD_ERROR;
                    }

                    @Override
                    public void onAdLoaded() {
                        Log.d(TAG, "Ads loaded!");
                        adStatus = StatusAd.AD_LOADED;
                        queuePopups.add(POPUP_ADS);
                        showPopup();
                    }

                    @Override
                    public void onAdClosed() {
                        Log.d(TAG, "onAdClosed");
                        adStatus = StatusAd.AD_CLOSED;
                    }
                });
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null dialog counts as hidden. If isShowing() throws, isShow keeps its initial true and is
     * returned unnegated, so the dialog is also reported as hidden.
     */
    private boolean isUpgradeDialogHidden() {
        if(upgradeDialog == null) return true;
        boolean isShow = true;
        try {
            isShow = upgradeDialog.isShowing();
        } catch (Exception e) {
            e.printStackTrace();
            return isShow;
        }
        return !isShow;
    }

    /**
     * Keeps a second permission dialog from stacking while one is open; it is cleared when the
     * user taps the positive button.
     */
    private boolean isDialogRequestShowing = false;

    /**
     * Acts only in notification mode. Without permission it asks once through the dialog; with
     * permission it shows the notification button and asks the float button to re-evaluate.
     */
    private void requestOverlayPermission(final Activity activity) {
        try {
            if(activity != null && isShowNotiMode) {
                    if (!isGrantedPermission(activity)) {
                        if(!isDialogRequestShowing){
                        showDialogRequestOverlayPermission();
                        }
                    } else {
                        showNotiFloatButton();
                        Intent intent = new Intent("com.caldaza.broadcast");
                        intent.putExtra("category", "float_button");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }
                }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void showDialogRequestOverlayPermission(){
        try {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(activity);
            }
            builder.setTitle(activity.getString(R.string.attention))
                    .setMessage(activity.getString(R.string.overlay_messeage))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // On Android O and later it watches the overlay app-op while the user
                            // is in settings, so canDraw is updated when the op changes for this
                            // package. Any earlier watcher is stopped first so only one stays
                            // registered.
                            canDraw = Settings.canDrawOverlays(activity);
                            Intent intent = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                final AppOpsManager appOpsManager = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
                                if (onOpChangedListener != null) {
                                    appOpsManager.stopWatchingMode(onOpChangedListener);
                                }
                                onOpChangedListener = new AppOpsManager.OnOpChangedListener() {
                                    @Override
                                    public void onOpChanged(String op, String packageName) {
                                        activity.getPackageManager();
                                        if (activity.getPackageName().equals(packageName) && AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.equals(op)) {
                                            canDraw = appOpsManager.checkOpNoThrow(op, android.os.Process.myUid(), packageName) == AppOpsManager.MODE_ALLOWED;
                                        }
                                    }
                                };
                                appOpsManager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null, onOpChangedListener);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + activity.getPackageName()));
                            }
                            dialog.dismiss();
                            isDialogRequestShowing = false;
                            // Request code 888 sends the result back through onActivityResult,
                            // which calls requestOverlayPermission again.
                            activity.startActivityForResult(intent, 888);
                        }
                    })
                    .setCancelable(true)
                    .setIcon(activity.getApplicationInfo().icon)
                    .show();
            isDialogRequestShowing = true;
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Any fetch still running is cancelled so that only the newest result applies. On success the
     * config is stored and a fresh offer wall and popup ad are created, and handleLogin() runs if
     * a token is already stored. A null game or a failure opens the retry dialog.
     */
    private void getGameInfoRemote() {
        try {
            if (mGetInfoBeforeAuthenTask != null && !mGetInfoBeforeAuthenTask.isCancelled()) {
                mGetInfoBeforeAuthenTask.cancel(true);
            }
            mGetInfoBeforeAuthenTask = new GetInfoBeforeAuthenTask(new GetInfoBeforeAuthenTask.Listener() {
                @Override
                public void onSuccess(Game game, boolean isShowNotiMode) {
                    Log.e("THAM DINH CONFIG:",isShowNotiMode+"-----------");
                    if(isShowNotiMode){
                        CaldaZaSDK.isShowNotiMode = true;
                        requestOverlayPermission(activity);
                    }
                    if (game == null) {
                        onGetGameInfoRemoteFailed();
                    } else {
                        GameConfigManager.getInstance().setGameConfig(game);
                        offerWall = new OfferWallFragment(activity);
                        popupAd = new PopupAd(activity);
                        if (isLoggedIn()) {
                            handleLogin();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    t.printStackTrace();
                    onGetGameInfoRemoteFailed();
                }
            });
            mGetInfoBeforeAuthenTask.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The dialog cannot be cancelled: Retry starts the fetch again, and Exit sends the user to the
     * home screen without finishing the activity.
     */
    private void onGetGameInfoRemoteFailed() {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Utils.getContextThemeWrapper(activity));
            alertDialog.setCancelable(false);
            alertDialog.setMessage(Res.string(activity, R.string.unable_to_connect));
            alertDialog.setPositiveButton(Res.string(activity, R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getGameInfoRemote();
                }
            });
            alertDialog.setNegativeButton(Res.string(activity, R.string.exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(i);
                }
            });
            alertDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Incremented both when the banner appears and when it hides, so one login cycle takes it from
     * 1 to 3.
     */
    private int countShowHello = 0;

    public void showHello(Activity activity) {
        showHello(activity, DEFAULT_HELLO_TIMEOUT, null);
    }

    /**
     * Inflates the banner into the activity's content view on the UI thread, with the coin row
     * shown only for a positive coin value. It hides the banner time + 500 ms later, for example
     * 4,500 ms for the 4,000 ms the queue passes, and then runs afterHideRunnable. The Handler
     * uses the calling thread's looper, so this must be called from a thread with one.
     */
    public void showHello(final Activity activity, final long time, final Runnable afterHideRunnable) {
        if (activity == null) return;
        try {
            if (isShowingHello) return;
            final String accName = GameConfigManager.getInstance().getUserInfo().getUser().getUserName();
            Log.i(TAG, "showHello:" + accName);
            activity.runOnUiThread(new Runnable() {
                @SuppressLint("InflateParams")
                @Override
                public void run() {

                    try {
                        Utils.hideLoading();
                        ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
                        helloView = LayoutInflater.from(activity).inflate(R.layout.layout_processing, null);
                        ImageView imv = (ImageView) helloView.findViewById(R.id.imv_loading);
                        imv.setImageDrawable(Res.drawable(activity, R.drawable.logo_sm));
                        TextView txtStatus = (TextView) helloView.findViewById(R.id.txt_status);
                        txtStatus.setText(Res.string(activity, R.string.hello) + ", " + accName);
                        try {
                            UserInfo.UserDaily userDaily = GameConfigManager.getInstance().getUserInfo().getUserDaily();
                            String activityName = userDaily.getTitle();
                            int mobCoin = userDaily.getCoin();
                            if (mobCoin > 0) {
                                helloView.findViewById(R.id.layout_mobcoin).setVisibility(View.VISIBLE);
                                TextView txtMobCoinActivity = (TextView) helloView.findViewById(R.id.txt_mobcoin_activity);
                                txtMobCoinActivity.setText(activityName);
                                TextView txtMobCoin = (TextView) helloView.findViewById(R.id.txt_mobcoin_value);
                                txtMobCoin.setText("+" + mobCoin);
                            } else {
                                helloView.findViewById(R.id.layout_mobcoin).setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                        }
                        decorView.addView(helloView);
                        helloView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.top_in));
                        isShowingHello = true;
                        countShowHello++;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideHello(activity, true);
                    if (afterHideRunnable != null)
                        afterHideRunnable.run();
                }
            }, time + 500);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * isShowingHello is cleared at once, before the exit animation ends, so the runnable that
     * follows can call showPopup() again right away; the view itself is removed when top_out
     * finishes.
     */
    public void hideHello(final Activity activity, boolean animate) {
        isShowingHello = false;
        countShowHello++;
        if (animate) {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.top_out);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
                                decorView.removeView(helloView);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        helloView.startAnimation(anim);
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
                decorView.removeView(helloView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Skips when the notification button is already visible, so repeated permission checks do not
     * add a second one.
     */
    private void showNotiFloatButton() {
        if(CaldaZaHelper.isShowingNotiFloatButton()) {
            return;
        }
        CaldaZaHelper.showNotiFloatButton();
        Log.e("noti","not excute--------------------------------");
    }

    private void hideNotiFloatButton(){
        CaldaZaHelper.hideNotiFloatButton();
        Log.e("NotiButton","Hiding");
    }

    private int overlayPermissionRequestCode() { return OVERLAY_PERMISSION_REQ_CODE; }
    /**
     * Below API 23 overlays need no runtime grant, so the result is true. Versions 23 to 25 ask
     * Settings directly, and API 26 and up use the cached canDraw.
     */
    public boolean isGrantedPermission(Context context){

        boolean canDrawOverlay = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            canDrawOverlay = canDraw;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            canDrawOverlay = Settings.canDrawOverlays(activity);
        }
        return canDrawOverlay;
    }
    /**
     * Offers the overlay settings screen with request code 222 or finishes the activity; the
     * dialog cannot be cancelled.
     */
    private void showPermissionDrawOverlay(final Context context) {
        final AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("Permission denied")
                .setMessage("Without this permission the app is unable " +
                        "to start. Are you sure you want to deny this permission?")
                .setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + context.getPackageName()));
                        }
                        ((Activity) context).startActivityForResult(intent, overlayPermissionRequestCode());
                    }
                })
                .setNegativeButton("I'M SURE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                    }
                }).setCancelable(false).create();
        dialog.show();
    }

    /**
     * Session timeout in ms from the config's minutes: timeSession 5 gives 300,000. A value of 0
     * falls back to 600,000, which is ten minutes. A null config throws here, which the caller in
     * onActivityStopped catches.
     */
    public long getTimeLiveSession() {
        long result = 60 * 1000L * GameConfigManager.getInstance().getGameConfig().getTimeSession();
        if (result == 0) result = 10 * 60 * 1000L;
        return result;
    }
}
