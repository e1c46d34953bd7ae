/*
 * Each test starts a plain Activity as CaldaZaSDK.activity, builds the SDK's pieces directly and
 * drives them through Robolectric's shadows and the main looper. What their callbacks report is
 * collected in heard.
 */
package com.caldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.caldaza.component.FacebookManager;
import com.caldaza.component.GoogleAuthManager;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.js.JsHandler;
import com.caldaza.utils.Constants;
import com.caldaza.utils.iab.IabHelper;
import com.caldaza.utils.iab.IabResult;
import com.caldaza.utils.iab.Purchase;
import com.caldaza.example.PagePlayer;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The rules the SDK's jobs rest on: the screen's data and results, the bridge's thread, billing, the float button. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    /**
     * Objects rather than strings, so an error callback can add the Throwable itself and a failed
     * equality shows it.
     */
    private final List<Object> heard = new ArrayList<>();
    /**
     * Records a Facebook outcome as facebook plus the token, as facebook cancel, or as the error.
     */
    private final FacebookManager.LoginCallback facebookHeard = new FacebookManager.LoginCallback() {
        public void onSuccess(AccessToken token, Set<String> granted, Set<String> declined) {
            heard.add("facebook " + token.getToken());
        }

        public void onCancel() {
            heard.add("facebook cancel");
        }

        public void onError(Throwable e) {
            heard.add(e);
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CaldaZaSDK.activity = activity;
    }

    /** The SDK keeps the game's activities in statics: none is left for the next test. */
    @After
    public void tearDown() {
        CaldaZaSDK.activity = null;
        CaldaZaSDK.currentActivity = null;
    }

    /**
     * Builds CaldaZaActivity from the host activity with the given extras and runs it through
     * setup.
     */
    private CaldaZaActivity start(Intent intent) {
        return Robolectric.buildActivity(CaldaZaActivity.class, intent.setClass(activity, CaldaZaActivity.class)).setup().get();
    }

    private static String loaded(Activity screen) {
        // The page is the first child of caldaza_content.
        WebView page = (WebView) ((ViewGroup) screen.findViewById(R.id.caldaza_content)).getChildAt(0);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void screenTakesItsDataInThreeFormsHandsResultsToTheSdkAndClosesOnDashboardClose() {
        // KEY_DATA as a JSON array in single quotes, which org.json accepts, loads its one action;
        // KEY_ENABLE_SIDE_MENU false hides the side menu.
        CaldaZaActivity login = start(new Intent().putExtra(CaldaZaActivity.KEY_DATA, "[{'action':'" + Constants.URL_USER + "'}]")
                .putExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, false));
        assertEquals(Constants.URL_USER, loaded(login));
        assertEquals(View.GONE, login.findViewById(R.id.caldaza_side_menu).getVisibility());
        // With no data, the screen opens the dashboard URL.
        CaldaZaActivity dashboard = start(new Intent());
        assertEquals(Constants.URL_DASHBOARD, loaded(dashboard));
        CaldaZaActivity tabs = start(new Intent().putExtra(CaldaZaActivity.KEY_DATA,
                "[{\"action\":\"https://a.example/1\",\"title\":\"A\"},{\"action\":\"https://a.example/2\",\"title\":\"B\"}]"));
        ListView menu = tabs.findViewById(R.id.caldaza_side_menu);
        // Two titled actions become side-menu rows; clicking row 1 loads the second action.
        menu.performItemClick(null, 1, 1);
        assertEquals("https://a.example/2", loaded(tabs));
        // The plain text offerwall opens the offer-wall fragment instead of a page.
        CaldaZaActivity wall = start(new Intent().putExtra(CaldaZaActivity.KEY_DATA, "offerwall"));
        assertNotNull(wall.getFragmentManager().findFragmentByTag("offerwall"));

        FacebookManager.getInstance().login(login, facebookHeard);
        ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        // Facebook login is started for a result with request code 64206, and cancelling it
        // reaches onCancel.
        assertEquals(64206, facebook.requestCode);
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        GoogleAuthManager.getInstance().login(login, new GoogleAuthManager.GooglePlusResultCallback() {
            public void onLoginSuccess(GoogleSignInAccount account, String googleToken) {
                heard.add("google " + googleToken);
            }

            public void onLoginError(String errorMsg) {
                heard.add("google error '" + errorMsg + "'");
            }
        });
        ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        // Google sign-in uses request code 0; cancelling it reports an error with an empty
        // message.
        assertEquals(0, google.requestCode);
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("facebook cancel", "google error ''"), heard);

        // One dashboard_close broadcast finishes every CaldaZaActivity but not the host.
        // LocalBroadcastManager delivers it from the main looper, hence the idle before checking.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.caldaza.broadcast").putExtra("category", "dashboard_close"));
        ShadowLooper.idleMainLooper();
        for (Activity screen : new Activity[] {login, dashboard, tabs, wall}) {
            assertTrue(screen.isFinishing());
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void choosingAFriendSendsTheGameRequestAndItsResultLeavesAPendingLoginWaiting() {
        CaldaZaActivity dashboard = start(new Intent());
        // The Facebook login is started, and its result is left undelivered while the game request
        // runs.
        FacebookManager.getInstance().login(dashboard, facebookHeard);
        ShadowActivity.IntentForResult login = shadowOf(dashboard).getNextStartedActivityForResult();
        WebView page = (WebView) ((ViewGroup) dashboard.findViewById(R.id.caldaza_content)).getChildAt(0);
        // The page asks to choose a friend through the JS bridge; once the main looper runs, a
        // game request is started with code 64210, carrying the page's message.
        PagePlayer.bridge(page, Constants.JS_BRIDGE_NAME, "mobChooseFriend", "{\"message\":\"Cùng chơi nhé!\"}");
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult request = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(64210, request.requestCode);
        assertEquals("Cùng chơi nhé!", request.intent.getStringExtra(FacebookActivity.EXTRA_MESSAGE));
        Activity screen = Robolectric.buildActivity(FacebookActivity.class, request.intent).setup().get();
        // The request's result goes to the dashboard and must not be taken as the pending login's
        // answer, so heard stays empty.
        shadowOf(dashboard).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(heard.isEmpty());
        Activity signIn = Robolectric.buildActivity(FacebookActivity.class, login.intent).setup().get();
        // The held login result, passed through CaldaZaSDK.onActivityResult, then reports the
        // token fb- plus ANDROID_ID.
        CaldaZaSDK.getInstance().onActivityResult(login.requestCode, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        assertEquals(List.of("facebook fb-" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)), heard);
    }

    @Test
    public void pageCallsWaitForTheMainThreadAndTakeParamsRawOrAsJson() throws Exception {
        final JsHandler bridge = new JsHandler(activity);
        // A call from a background thread does nothing until the main looper runs it.
        Thread page = new Thread(() -> bridge.mobAppSDKexecute("mobCopyToClipboard", "{\"text\":\"abc\"}"));
        page.start();
        page.join();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.hasPrimaryClip());
        ShadowLooper.idleMainLooper();
        assertEquals("abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Params that are not JSON are used raw: xyz is copied as it is.
        bridge.mobAppSDKexecute("mobCopyToClipboard", "xyz");
        ShadowLooper.idleMainLooper();
        assertEquals("xyz", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void billingAnswersLaterUnpaidAsCancelledAndBuysAnOwnedItemAgainAfterConsumingIt() {
        IabHelper helper = new IabHelper(activity, "key");
        // A query made before setup and the setup itself both answer only when the main looper
        // runs, in call order: -1008 for the early query, then 0.
        helper.queryInventoryAsync((result, inventory) -> heard.add(result.getResponse()));
        helper.startSetup(result -> heard.add(result.getResponse()));
        assertTrue(heard.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(-1008, 0), heard);
        assertTrue(helper.isSetupDone());

        heard.clear();
        // While billing is not paying, the purchase answers -1005 with no purchase, the case the
        // test name calls cancelled.
        helper.launchPurchaseFlowWithRetry("gem", 10001, (result, purchase) -> heard.add(result.getResponse() + " " + purchase));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("-1005 null"), heard);

        List<Purchase> bought = new ArrayList<>();
        InAppBillingService.setPaying(true);
        try {
            // While paying, two buys of the same gem both return purchases, with different JSON.
            helper.launchPurchaseFlowWithRetry("gem", 10001, (result, purchase) -> bought.add(purchase));
            helper.launchPurchaseFlowWithRetry("gem", 10001, (result, purchase) -> bought.add(purchase));
            ShadowLooper.idleMainLooper();
        } finally {
            InAppBillingService.setPaying(false);
        }
        assertEquals(2, bought.size());
        assertNotEquals(bought.get(0).getOriginalJson(), bought.get(1).getOriginalJson());
        heard.clear();
        // The inventory now holds the second purchase, and after the query's answer, consuming
        // both answers 8 for the first and 0 for the second.
        helper.queryInventoryAsync((result, inventory) -> heard.add(inventory.getAllPurchases().get(0).getOriginalJson()));
        helper.consumeAsync(bought, (purchases, results) -> {
            for (IabResult result : results) {
                heard.add(result.getResponse());
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(bought.get(1).getOriginalJson(), 8, 0), heard);
    }

    @Test
    public void floatButtonNeedsTheOverlayPermissionWaitsForTheHelloAndFollowsTheGameActivity() {
        // Without overlay permission the button never shows.
        ShadowSettings.setCanDrawOverlays(false);
        CaldaZaHelper.showFloatButton(true, false);
        assertFalse(CaldaZaHelper.isShowingFloatButton());
        ShadowSettings.setCanDrawOverlays(true);
        // With permission, a true second argument keeps it hidden, which the test name calls
        // waiting for the hello; false shows it.
        CaldaZaHelper.showFloatButton(true, true);
        assertFalse(CaldaZaHelper.isShowingFloatButton());
        CaldaZaHelper.showFloatButton(true, false);
        assertTrue(CaldaZaHelper.isShowingFloatButton());

        // Switching CaldaZaSDK.activity to another activity hides the button until it is shown
        // again.
        CaldaZaSDK.activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(CaldaZaHelper.isShowingFloatButton());
        CaldaZaHelper.showFloatButton(true, false);
        assertTrue(CaldaZaHelper.isShowingFloatButton());
    }
}
