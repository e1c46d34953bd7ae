/*
 * Each test runs against StandInServer, whose PlatformHost keeps the accounts, tokens, events and
 * images the SDK sends. setUp empties the SDK's statics, gives the device a fresh random
 * ANDROID_ID, opens GameActivity and records every CaldaZaListener call in heard. Steps tap page
 * elements or native views and settle the device, then assert on the top activity, the page's URL
 * and headers, and PlatformHost's records.
 */
package com.caldaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.caldaza.component.EventClientManager;
import com.caldaza.component.GameConfigManager;
import com.caldaza.example.Device;
import com.caldaza.example.GameActivity;
import com.caldaza.example.PagePlayer;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.gui.CaldaZaHaveBackButtonFragment;
import com.caldaza.gui.CaldaZaSocialDialogFragment;
import com.caldaza.gui.CaldaZaUpgradeDialog;
import com.caldaza.js.CmdDashboard;
import com.caldaza.js.CmdPayment;
import com.caldaza.utils.Constants;
import com.caldaza.utils.FunTrackingUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import standin.PlatformHost;
import standin.StandInServer;

/** The SDK's jobs as the sample game calls them, on a device played by example's Device and PagePlayer. */
@RunWith(RobolectricTestRunner.class)
public class CaldaZaSDKTest {

    /**
     * Listener calls as short strings in the order heard, such as "login <accountId>" or "pay
     * gem_100 100 vip r9/s1".
     */
    private final List<String> heard = new ArrayList<>();
    private Device device;
    private Activity game;
    /**
     * The first 16 characters of a random UUID, so each test's accounts are new: device:, fb- or
     * google- plus this id.
     */
    private String deviceId;
    /**
     * Size of PlatformHost.EVENTS at setUp; events() skips everything before it, because the list
     * is shared across tests.
     */
    private int eventsBefore;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /**
     * Sets a static field to null, private or not; the field must be static, because no object is
     * passed to Field.set.
     */
    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The SDK keeps its state and the game's activities in statics: each test starts and leaves them new. */
    private static void clearStatics() throws Exception {
        // Nulling each INSTANCE means what each class kept there in one test, such as the listener
        // or config, is not seen by the next test.
        for (Class<?> type : new Class<?>[] {CaldaZaSDK.class, GameConfigManager.class, EventClientManager.class,
                FunTrackingUtil.class, CmdPayment.class, CmdDashboard.class}) {
            clear(type, "INSTANCE");
        }
        // The support library's LocalBroadcastManager keeps its instance here, so clearing it also
        // drops receivers registered in an earlier test.
        clear(LocalBroadcastManager.class, "mInstance");
        CaldaZaSDK.activity = null;
        CaldaZaSDK.currentActivity = null;
    }

    @Before
    public void setUp() throws Exception {
        // Cleared first, so the listener below is not set on a previous test's SDK.
        clearStatics();
        deviceId = UUID.randomUUID().toString().substring(0, 16);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        // Overlay permission is granted because the float button stays hidden without it.
        ShadowSettings.setCanDrawOverlays(true);
        eventsBefore = PlatformHost.EVENTS.size();
        device = new Device(GameActivity.class, 300);
        // The game activity as first opened; later asserts use assertSame on it to show that a
        // flow ended back in the game.
        game = device.top();
        CaldaZaSDK.getInstance().setCaldaZaListener(new CaldaZaListener() {
            public void onLoginSuccessful(String accountId, String accessToken) {
                heard.add("login " + accountId);
            }

            // Joins product, platform price, state and role/area, so role r9 on server s1 reads
            // r9/s1 and an empty state leaves two spaces.
            public void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime,
                                        String platformPrice, String gamePrice, String state, String gameRoleId, String gameAreaId, String isSandbox) {
                heard.add("pay " + orderProduct + " " + platformPrice + " " + state + " " + gameRoleId + "/" + gameAreaId);
            }

            public void onError(int errorCode, String message) {
                heard.add("error " + errorCode);
            }
        });
        device.settle(0);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared again, so the next test class does not start with this test's activities and SDK
        // state.
        clearStatics();
    }

    private static WebView page() {
        // The newest WebView, the one the latest screen or dialog opened; get throws when there is
        // none.
        List<WebView> pages = Device.webViews();
        return pages.get(pages.size() - 1);
    }

    private void tap(String id) throws Exception {
        // The id is the failure message when PagePlayer finds no such element on the page.
        assertTrue(id, PagePlayer.tap(page(), id));
        device.settle(0);
    }

    private void tapView(int id) throws Exception {
        device.top().findViewById(id).performClick();
        device.settle(0);
    }

    private static JSONObject account() {
        // The account PlatformHost keeps for the access token the SDK holds; null when that token
        // is unknown to it.
        return PlatformHost.TOKENS.get(GameConfigManager.getInstance().getAccessToken());
    }

    private static String accountId(JSONObject account) throws Exception {
        return account.getJSONObject("userInfo").getJSONObject("User").getString("account_id");
    }

    /** Logs in from the form with that button and waits out the hello banner. */
    private JSONObject login(String button) throws Exception {
        CaldaZaSDK.getInstance().login();
        device.settle(0);
        tap(button);
        device.settle(5000);
        return account();
    }

    /** Logs in through Facebook (no upgrade popup) and closes the news the notification popup opens. */
    private void loginAndCloseTheNews() throws Exception {
        login("btn_facebook");
        tapView(R.id.btn_close);
        device.settle(1200);
    }

    private List<String> events() throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject event : PlatformHost.EVENTS.subList(eventsBefore, PlatformHost.EVENTS.size())) {
            names.add(event.getJSONObject("data").optString("event"));
        }
        return names;
    }

    @Test
    public void configIsFetchedOnResumeAndAFailedFetchOffersRetry() throws Exception {
        // The config was already fetched when setUp ended, with timeSession 10.
        assertEquals(10, GameConfigManager.getInstance().getGameConfig().getTimeSession());
        GameConfigManager.getInstance().setGameConfig(null);
        // With the config gone and the server down, the fetch login needs fails; finally restarts
        // the server so later tests have it even if login throws.
        StandInServer.stop();
        try {
            CaldaZaSDK.getInstance().login();
            device.settle(0);
        } finally {
            StandInServer.start();
        }
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(retry.isShowing());
        assertEquals("Không thể kết nối tới máy chủ", shadowOf(retry).getMessage().toString());
        // The failed fetch leaves the player on the game instead of opening the login form.
        assertSame(game, device.top());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle(0);
        assertNotNull(GameConfigManager.getInstance().getGameConfig());
    }

    private static int sessionsTracked() {
        int sessions = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer")) {
            // Each AppsFlyer-tagged line that starts with the session event counts as one tracked
            // session.
            sessions += item.msg.startsWith("event ft_session ") ? 1 : 0;
        }
        return sessions;
    }

    @Test
    public void theSessionEndsOnlyWhenThePlayerStaysAwayForTheSessionTime() throws Exception {
        int before = sessionsTracked();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Stopping and resuming at once, then staying in the foreground for 11 minutes, ends no
        // session, because the player never stayed away.
        screen.pause().stop();
        screen.restart().resume();
        ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES);
        assertEquals(before, sessionsTracked());

        // Staying stopped for 11 minutes ends the session, which is tracked once.
        screen.pause().stop();
        ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES);
        assertEquals(before + 1, sessionsTracked());
    }

    @Test
    public void webLoginReachesTheGameThenThePopupsRun() throws Exception {
        CaldaZaSDK.getInstance().login();
        device.settle(0);
        assertTrue(device.top() instanceof CaldaZaActivity);
        // login opens CaldaZaActivity on URL_USER and sends the game's app key as the
        // caldaza-appkey header.
        assertEquals(Constants.URL_USER, shadowOf(page()).getLastLoadedUrl());
        assertEquals(GameActivity.APP_KEY, shadowOf(page()).getLastAdditionalHttpHeaders().get("caldaza-appkey"));
        tap("btn_guest");

        JSONObject account = account();
        // Guest login is keyed by device, so the account is the one PlatformHost stored under
        // device: plus this test's ANDROID_ID.
        assertSame(PlatformHost.ACCOUNTS.get("device:" + deviceId), account);
        assertEquals(List.of("login " + accountId(account)), heard);
        assertSame(game, device.top());
        // Back in the game, the hello banner greets the account's username.
        assertEquals("Xin chào, " + account.getJSONObject("userInfo").getJSONObject("User").getString("username"),
                ((TextView) game.findViewById(R.id.txt_status)).getText().toString());
        // Login also registers the Firebase token as a push id on the account.
        assertTrue(account.getJSONObject("push_ids").has(FirebaseInstanceId.getInstance().getToken()));

        // Once the banner is gone the upgrade dialog shows; cancelling it leads to the news
        // screen, and closing that shows the float button.
        device.settle(5000);
        assertNull(game.findViewById(R.id.txt_status));
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade instanceof CaldaZaUpgradeDialog && upgrade.isShowing());
        upgrade.findViewById(R.id.btn_cancel).performClick();
        device.settle(1500);
        assertEquals("Tin tức", ((TextView) device.top().findViewById(R.id.caldaza_title)).getText().toString());
        tapView(R.id.btn_close);
        assertTrue(CaldaZaHelper.isShowingFloatButton());
        assertTrue(events().containsAll(List.of("ft_form_login_opened", "af_login", "open_dashboard")));
    }

    @Test
    public void facebookGoogleAndZaloLoginsFromThePageThenLogout() throws Exception {
        // Each row pairs a login button with the key PlatformHost stores that account under; the
        // Facebook and Google ids end in this test's ANDROID_ID.
        String[][] logins = {{"btn_facebook", "facebook:fb-" + deviceId}, {"btn_google", "google:google-" + deviceId},
                {"btn_zalo", "zalo:5000000001"}};
        for (String[] login : logins) {
            heard.clear();
            JSONObject account = login(login[0]);
            // assertSame, with the key as its message, checks that this is that exact stored
            // account.
            assertSame(login[1], PlatformHost.ACCOUNTS.get(login[1]), account);
            assertEquals(List.of("login " + accountId(account)), heard);
            CaldaZaSDK.getInstance().logout();
            device.settle(0);
            assertFalse(CaldaZaSDK.getInstance().isLoggedIn());
            assertFalse(CaldaZaHelper.isShowingFloatButton());
        }
        assertEquals(3, events().stream().filter("ft_logout"::equals).count());
    }

    @Test
    public void dashboardCommandsOpenAppsCopyShowAModalUploadImagesAndOpenTheOfferWall() throws Exception {
        loginAndCloseTheNews();
        CaldaZaSDK.getInstance().dashboard();
        device.settle(0);
        Activity dashboard = device.top();
        assertEquals(Constants.URL_DASHBOARD, shadowOf(page()).getLastLoadedUrl());
        String userId = account().getJSONObject("userInfo").getJSONObject("User").getString("user_id");

        // Each button hands an intent outside the app, recorded in device.outside in tap order: a
        // web page, a mail link, then a dial.
        tap("btn_browser");
        tap("btn_email");
        tap("btn_call");
        assertEquals(Uri.parse("https://game.example/"), device.outside.get(0).getData());
        assertEquals(Uri.parse("mailto:support@game.example"), device.outside.get(1).getData());
        assertEquals(Intent.ACTION_DIAL, device.outside.get(2).getAction());
        // Copy puts the user's user_id, not account_id, on the clipboard.
        tap("btn_copy");
        assertEquals(userId, ((ClipboardManager) dashboard.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        int images = PlatformHost.IMAGES.size();
        tap("btn_upload");
        // Upload stores one image in PlatformHost.IMAGES and hands its URL back to the page in a
        // script.
        assertEquals(images + 1, PlatformHost.IMAGES.size());
        String script = shadowOf(page()).getLastEvaluatedJavascript();
        // The script has the form name([args]): the text between the first ( and the last ) is
        // parsed as a JSON array whose first string is the URL. For example, cb(["u/k1"]) gives
        // u/k1, whose last segment k1 must be an IMAGES key.
        String url = new JSONArray(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))).getString(0);
        assertTrue(PlatformHost.IMAGES.containsKey(url.substring(url.lastIndexOf('/') + 1)));

        tap("btn_modal");
        // The modal is a fragment tagged tag_fragment_modal that loads URL_USER in its own page.
        assertNotNull(dashboard.getFragmentManager().findFragmentByTag("tag_fragment_modal"));
        assertEquals(Constants.URL_USER, shadowOf(page()).getLastLoadedUrl());
        ((CaldaZaSocialDialogFragment) dashboard.getFragmentManager().findFragmentByTag("tag_fragment_modal")).dismiss();
        device.settle(0);

        tap("btn_offerwall");
        // Opening the offer wall finishes the dashboard and shows an offerwall fragment on the
        // next top activity.
        device.settle(600);
        assertTrue(dashboard.isDestroyed());
        assertNotNull(device.top().getFragmentManager().findFragmentByTag("offerwall"));
    }

    @Test
    public void characterThenPaymentByThePageAndByInAppBilling() throws Exception {
        login("btn_facebook");
        heard.clear();
        // Setting the character stores it on the account under server/role, here s1/r9.
        CaldaZaSDK.getInstance().setUserConfig("s1", "Server 1", "r9", "Hero");
        device.settle(0);
        assertTrue(account().getJSONObject("characters").has("s1/r9"));

        CaldaZaSDK.getInstance().payment("vip");
        device.settle(0);
        // The state goes into the payment URL's query and the role id into the caldaza-role-id
        // header.
        assertEquals(Constants.URL_PAYMENT + "?state=vip", shadowOf(page()).getLastLoadedUrl());
        assertEquals("r9", shadowOf(page()).getLastAdditionalHttpHeaders().get("caldaza-role-id"));
        // A page payment reports to the listener and returns to the game.
        tap("pay_gem_100");
        assertEquals(List.of("pay gem_100 100 vip r9/s1"), heard);
        assertSame(game, device.top());

        CaldaZaSDK.getInstance().payment("vip");
        device.settle(0);
        // While billing is not paying, the in-app buy creates one order but stays on the payment
        // screen, with no listener call.
        tap("iap_gem_500");
        assertEquals(1, account().getJSONObject("orders").length());
        assertTrue(device.top() instanceof CaldaZaActivity);
        // Reset in finally so that no later test buys by default.
        InAppBillingService.setPaying(true);
        try {
            tap("iap_gem_500");
        } finally {
            InAppBillingService.setPaying(false);
        }
        // The billing payment reports gem_500 for 500 with an empty state, which is why two spaces
        // come before r9/s1.
        assertEquals(List.of("pay gem_100 100 vip r9/s1", "pay gem_500 500  r9/s1"), heard);
        assertSame(game, device.top());
    }

    @Test
    public void customAndTopRankUrlsOpenPageDialogsInPlaceOfTheFloatButton() throws Exception {
        loginAndCloseTheNews();
        assertTrue(CaldaZaHelper.isShowingFloatButton());
        CaldaZaSDK.getInstance().customUrl(Constants.URL_DASHBOARD);
        device.settle(0);
        // customUrl opens a page dialog tagged tag_fragment on the game, with no back button, and
        // hides the float button while it shows.
        CaldaZaSocialDialogFragment custom = (CaldaZaSocialDialogFragment) game.getFragmentManager().findFragmentByTag("tag_fragment");
        assertEquals(Constants.URL_DASHBOARD, shadowOf(page()).getLastLoadedUrl());
        assertFalse(CaldaZaHelper.isShowingFloatButton());
        assertEquals(View.GONE, custom.getView().findViewById(R.id.btn_back).getVisibility());
        custom.getView().findViewById(R.id.btn_close).performClick();
        device.settle(0);
        assertTrue(CaldaZaHelper.isShowingFloatButton());

        CaldaZaSDK.getInstance().topRankUrl(Constants.URL_USER);
        device.settle(0);
        // topRankUrl uses the same tag for a back-button fragment; back removes it and the float
        // button returns.
        CaldaZaHaveBackButtonFragment rank = (CaldaZaHaveBackButtonFragment) game.getFragmentManager().findFragmentByTag("tag_fragment");
        assertEquals(Constants.URL_USER, shadowOf(page()).getLastLoadedUrl());
        rank.getView().findViewById(R.id.btn_back).performClick();
        device.settle(0);
        assertNull(game.getFragmentManager().findFragmentByTag("tag_fragment"));
        assertTrue(CaldaZaHelper.isShowingFloatButton());
    }

    @Test
    public void helloShowsTheUserAndItsCoinsForAWhileAndFunShowGivesTheVip() throws Exception {
        login("btn_facebook");
        // funShow gives the VIP label and its image URL for the logged-in account, here level 0.
        assertArrayEquals(new String[] {"VIP 0", "https://sdk-api.example/plf/vip/0.png"}, CaldaZaSDK.getInstance().funShow());
        CaldaZaSDK.getInstance().showHello(game);
        device.settle(0);
        // The hello shows the coin value for a while; after 4000 it is gone.
        assertEquals("+10", ((TextView) game.findViewById(R.id.txt_mobcoin_value)).getText().toString());
        device.settle(4000);
        assertNull(game.findViewById(R.id.txt_mobcoin_value));
    }

    @Test
    public void menuItemsSendTheirCommandFromTheFloatMenuAndFromADeepLink() throws Exception {
        loginAndCloseTheNews();
        assertNotNull(Device.touchWindow());
        // The drag opens the float menu, where tapping the news item opens the news screen.
        Device.drag(-1, -1);
        device.settle(0);
        assertTrue(Device.tap(Device.findText("Tin tức")));
        device.settle(0);
        assertEquals("Tin tức", ((TextView) device.top().findViewById(R.id.caldaza_title)).getText().toString());
        tapView(R.id.btn_close);

        // A deep link with menu-id=11 sent to the top activity opens that menu's screen, which
        // loads URL_USER.
        device.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("caldaza://open?menu-id=11")));
        device.settle(0);
        assertEquals("Tài khoản", ((TextView) device.top().findViewById(R.id.caldaza_title)).getText().toString());
        assertEquals(Constants.URL_USER, shadowOf(page()).getLastLoadedUrl());
    }
}
