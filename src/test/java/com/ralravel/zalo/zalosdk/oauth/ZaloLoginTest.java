/*
 * Runs app start and web login through ZaloSDK.Instance as a host activity would, with
 * StandInServer serving the login page and OAuthHost recording the codes it issues. openLoginPage
 * starts authentication and builds the WebLoginActivity from the intent it started for result.
 * followPage requests the page's URL without following redirects and hands the Location to the
 * WebView client. returnResult then passes the page's result back through onActivityResult, and
 * tests call the three in that order. The listener appends each callback to results, so the tests
 * check both what was reported and how often.
 */
package com.ralravel.zalo.zalosdk.oauth;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager;
import com.ralravel.zalo.devicetrackingsdk.eventbus.AppBecameForeground;
import com.ralravel.zalo.devicetrackingsdk.model.TrackingStorage;
import com.ralravel.zalo.zalosdk.core.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.OAuthHost;
import standin.StandInServer;

/** App start and Zalo web login, as the host game runs them, against the login page stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZaloLoginTest {

    private Activity game;
    /**
     * JUnit builds a new instance per test, so results starts empty in each test.
     */
    private final List<Object> results = new ArrayList<>();

    private final OAuthCompleteListener listener = new OAuthCompleteListener() {
        @Override
        public void onGetOAuthComplete(OauthResponse response) {
            results.add(response);
        }

        @Override
        public void onAuthenError(int errorCode, String message) {
            // An error with an empty message is recorded as the code followed by a space, for
            // example "-1111 ".
            results.add(errorCode + " " + message);
        }
    };

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** Starts web login and returns the login page activity it opened for request 64725. */
    private ActivityController<WebLoginActivity> openLoginPage() {
        ZaloSDK.Instance.authenticate(game, LoginVia.WEB, listener);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // The same request code is later given to onActivityResult.
        assertEquals(64725, started.requestCode);
        assertEquals(WebLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebLoginActivity.class, started.intent).setup();
    }

    /** Loads the page the WebView was given, as a browser would, up to the address it ends at. */
    private static void followPage(WebLoginActivity page) throws Exception {
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // The redirect is not followed, so the callback address can be read from Location and
        // offered to the WebView client instead of being fetched.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String callback = connection.getHeaderField("Location");
        // true means the client handled the callback itself, which is what finishes the page with
        // its result.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
    }

    /** Hands the login page's result to the SDK the way CaldaZaSDK.onActivityResult does. */
    private void returnResult(ActivityController<WebLoginActivity> page) {
        // The page must have finished, or the result code and intent read here would not be the
        // login's outcome.
        assertTrue(page.get().isFinishing());
        ShadowActivity shadow = shadowOf(page.get());
        ZaloSDK.Instance.onActivityResult(game, 64725, shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void appStartsThroughTheManifestApplicationWithItsMetaData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds the manifest's application class, so ZaloSDKApplication has run, and
        // the app id 1000 comes from its meta-data.
        assertTrue(app instanceof ZaloSDKApplication);
        assertEquals(1000, ZaloSDK.Instance.getAppID());
        long end = System.currentTimeMillis() + 20000;
        // Tracking starts in the background during app start; a device id appearing marks it as
        // done.
        while (ZingAnalyticsManager.getInstance().getDeviceId() == null) {
            if (System.currentTimeMillis() > end) {
                fail("tracking did not start");
            }
            Thread.sleep(20);
        }

        // With isUsePayment true, the foreground handler starts the payment info task, and its log
        // line under "ZaloSDK" is the evidence that the event arrived.
        app.getSharedPreferences("zacPref", 0).edit().putBoolean("isUsePayment", true).commit();
        EventBus.getDefault().post(new AppBecameForeground(new WeakReference<>(game)));
        // The handler runs only once the main looper is idled.
        ShadowLooper.idleMainLooper();
        boolean refreshed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZaloSDK")) {
            refreshed |= item.msg.equals("exeGetPaymentInfoTask 0000");
        }
        assertTrue("the start's event handler got no foreground event", refreshed);
    }

    @Test
    public void webLoginStoresTheCodeAndReportsIt() throws Exception {
        ActivityController<WebLoginActivity> page = openLoginPage();
        followPage(page.get());
        returnResult(page);

        assertEquals(1, results.size());
        OauthResponse response = (OauthResponse) results.get(0);
        // The user id and the app id bound to the code both come from the server; the code is also
        // kept by ZaloSDK and by TrackingStorage.
        assertEquals(5000000001L, response.getuId());
        assertEquals("1000", OAuthHost.issued(response.getOauthCode()).getString("app_id"));
        assertEquals(response.getOauthCode(), ZaloSDK.Instance.getOAuthCode());
        assertEquals(5000000001L, ZaloSDK.Instance.getZaloId());
        assertEquals("ZALO", ZaloSDK.Instance.getLoginChannel());
        assertEquals(response.getOauthCode(), new TrackingStorage(game).getOAuthCode());
    }

    @Test
    public void backPageErrorAndOfflineEachEndWithoutALogin() throws Exception {
        ActivityController<WebLoginActivity> page = openLoginPage();
        // Backing out of the page reports -1111 with an empty message.
        page.get().onBackPressed();
        returnResult(page);
        assertEquals("-1111 ", results.get(0));

        long appID = ZaloSDKApplication.appID;
        // With app id 0 the server rejects the login with -1014. The finally block restores the id
        // so later logins and tests use 1000.
        ZaloSDKApplication.appID = 0;
        try {
            page = openLoginPage();
            followPage(page.get());
        } finally {
            ZaloSDKApplication.appID = appID;
        }
        returnResult(page);
        assertEquals("-1014 app_id không hợp lệ", results.get(1));

        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, authenticate starts no page and shows a toast, and no callback
        // is added, so results stays at two.
        shadowOf(cm).setActiveNetworkInfo(null);
        ZaloSDK.Instance.authenticate(game, LoginVia.WEB, listener);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertEquals("Mạng không ổn định, vui lòng thử lại sau", ShadowToast.getTextOfLatestToast());
        assertEquals(2, results.size());
        // After these failures the SDK holds an empty code.
        assertEquals("", ZaloSDK.Instance.getOAuthCode());
    }

    /** The Zalo app on the device, with or without the screen that authorizes other apps. */
    private void installZalo(boolean authorizes) {
        PackageInfo zalo = new PackageInfo();
        zalo.packageName = "com.ralravel.zalo";
        shadowOf(game.getPackageManager()).installPackage(zalo);
        // checkActivities(true) makes Robolectric refuse to start activities it cannot resolve, so
        // with authorizes false the authorization screen cannot be opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(!authorizes);
    }

    @Test
    public void aZaloAppThatCannotAuthorizeLeavesTheNextWebLoginReported() throws Exception {
        installZalo(false);
        // An app login that cannot open that screen reports nothing yet.
        ZaloSDK.Instance.authenticate(game, LoginVia.APP, listener);
        assertTrue(results.isEmpty());

        // Checks are turned off again so the web page can be started; the following web login then
        // reports exactly once.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        ActivityController<WebLoginActivity> page = openLoginPage();
        followPage(page.get());
        returnResult(page);
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof OauthResponse);
    }

    @Test
    public void zaloAppErrorFourAfterItsLoginIsRetriedOnceThenReported() throws Exception {
        installZalo(true);
        ZaloSDK.Instance.authenticate(game, LoginVia.APP, listener);
        assertEquals("com.ralravel.zalo.intent.action.THIRD_PARTY_APP_AUTHORIZATION",
                shadowOf(game).getNextStartedActivityForResult().intent.getAction());
        // The login-successful broadcast arrives between the authorization start and its result,
        // and the looper is idled so its receiver runs.
        game.sendBroadcast(new Intent("com.ralravel.zalo.action.ZALO_LOGIN_SUCCESSFUL_FOR_AUTHORIZATION_APP")
                .putExtra("loginSuccessful", true));
        ShadowLooper.idleMainLooper();

        ZaloSDK.Instance.onActivityResult(game, 64725, Activity.RESULT_OK, new Intent().putExtra("error", 4));
        // The first error 4 restarts the authorization with the same request code.
        assertEquals(64725, shadowOf(game).getNextStartedActivityForResult().requestCode);
        ZaloSDK.Instance.onActivityResult(game, 64725, Activity.RESULT_OK, new Intent().putExtra("error", 4));
        // The second error 4 starts nothing more and is reported once as -1111.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertEquals(asList("-1111 "), results);
    }
}
