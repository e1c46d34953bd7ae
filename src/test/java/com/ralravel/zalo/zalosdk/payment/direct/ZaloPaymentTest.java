/*
 * Runs the game's payment flow through ZaloPaymentService.Instance against StandInServer, started
 * once for the class, and PaymentHost, which holds per-app settings and SMS records. ready() logs
 * in on the web page and names the app user. pay() starts a payment and builds the
 * PaymentGatewayActivity from the intent it opened, and choose() clicks a channel row and builds
 * the PaymentChannelActivity that the gateway started. The listener records cancels and
 * completions as text, so assertions compare the exact sequence of reports. Results come from
 * background requests posted back to the main thread, which is why waitFor idles the looper while
 * it polls.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager;
import com.ralravel.zalo.zalosdk.oauth.LoginVia;
import com.ralravel.zalo.zalosdk.oauth.OAuthCompleteListener;
import com.ralravel.zalo.zalosdk.oauth.OauthResponse;
import com.ralravel.zalo.zalosdk.oauth.WebLoginActivity;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDKApplication;
import com.ralravel.zalo.zalosdk.resource.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.PaymentHost;
import standin.StandInServer;

/** The game's payment through the gateway and its channels, against the payment stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZaloPaymentTest {

    private Activity game;
    /**
     * JUnit builds a new instance per test, so each test's results start empty.
     */
    private final List<String> results = new ArrayList<>();
    private final ZaloPaymentListener listener = new ZaloPaymentListener() {
        @Override
        public void onCancel() {
            results.add("cancel");
        }

        @Override
        public void onComplete(ZaloPaymentWraper r) {
            // A completion is recorded as result code, status, amount and channel, for example
            // "ZAC_RESULTCODE_SUCCESS ZAC_TRANXSTATUS_SUCCESS 20000 181".
            results.add(r.resultCode + " " + r.status + " " + r.amount + " " + r.channel);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves the whole class; tests that stop it start it again in a finally block.
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            // Without this idle, callbacks posted to the main thread would never run, and the
            // condition would never turn true.
            ShadowLooper.idleMainLooper();
        }
    }

    /** The player logs in with Zalo on the web login page, and the game names its user. */
    private void ready() throws Exception {
        ZaloSDK.Instance.authenticate(game, LoginVia.WEB, new OAuthCompleteListener() {
            @Override
            public void onGetOAuthComplete(OauthResponse response) {
            }

            @Override
            public void onAuthenError(int errorCode, String message) {
            }
        });
        // Unlike the login tests, the page is built from the next started activity without
        // checking its request code.
        ActivityController<WebLoginActivity> page = Robolectric.buildActivity(WebLoginActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        WebView webView = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        // The redirect is not followed, so Location holds the callback address that completes the
        // login in the WebView client.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location"));
        ZaloSDK.Instance.onActivityResult(game, 64725, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
        // Names the tracked app user to match appUser in info(); the payment checks compare the
        // two.
        ZingAnalyticsManager.getInstance().submitAppUserData("appUser", "player1", "string", "", null);
    }

    private static ZaloPaymentInfo info(String appTranxID) {
        ZaloPaymentInfo info = new ZaloPaymentInfo();
        info.appUser = "player1";
        info.appTranxID = appTranxID;
        info.appTime = System.currentTimeMillis();
        // The amount equals the single item's price times quantity, 20000 × 1; the rejection tests
        // break this by removing the items or setting the amount to 0.
        info.amount = 20000;
        info.productID = "gem_pack";
        ZaloPaymentItem item = new ZaloPaymentItem();
        item.itemID = "gem";
        item.itemName = "Gói ngọc";
        item.itemPrice = 20000;
        item.itemQuantity = 1;
        info.items = new ArrayList<>(asList(item));
        return info;
    }

    private PaymentGatewayActivity pay(ZaloPaymentInfo info) throws Exception {
        ZaloPaymentService.Instance.pay(game, info, listener);
        final Intent[] started = new Intent[1];
        // pay() opens the gateway only after its background requests, so the started intent is
        // polled for; the array lets the lambda store it.
        waitFor(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(PaymentGatewayActivity.class, started[0]).setup().get();
    }

    /** Picks the channel's row on the gateway and opens the channel screen it asks for. */
    private ActivityController<PaymentChannelActivity> choose(ZaloPaymentInfo info, int row) throws Exception {
        PaymentGatewayActivity gateway = pay(info);
        gateway.findViewById(row).performClick();
        // The gateway finishes as soon as it opens the channel screen.
        assertTrue(gateway.isFinishing());
        return Robolectric.buildActivity(PaymentChannelActivity.class, shadowOf(gateway).getNextStartedActivity()).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> rows(Activity a) {
        List<String> rows = new ArrayList<>();
        LinearLayout list = a.findViewById(R.id.list_payment);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only visible rows count, named by their resource entry names in layout order.
            if (list.getChildAt(i).getVisibility() == View.VISIBLE) {
                rows.add(a.getResources().getResourceEntryName(list.getChildAt(i).getId()));
            }
        }
        return rows;
    }

    /**
     * Rejections are synchronous: right after pay() there is a toast and one cancel, and no
     * activity is started.
     */
    private void rejects(ZaloPaymentInfo info, String message) {
        ZaloPaymentService.Instance.pay(game, info, listener);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals("cancel", results.remove(0));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void payRejectsWhatItCannotChargeWithAToastAndACancel() throws Exception {
        ZaloPaymentInfo noUser = info("v1");
        noUser.appUser = "";
        // An empty appUser in the info is rejected before anything else.
        rejects(noUser, game.getString(R.string.zalosdk_payment_missing_app_user));
        game.getSharedPreferences("zalosdk", 0).edit().clear().commit();
        ZingAnalyticsManager.getInstance().submitAppUserData("appUser", "", "string", "", null);
        // With the tracked app user empty, the tracking check fails first; once it is named, the
        // missing login channel is reported, because no login has run yet.
        rejects(info("v2"), game.getString(R.string.zalosdk_tracking_missing_app_user));
        ZingAnalyticsManager.getInstance().submitAppUserData("appUser", "player1", "string", "", null);
        rejects(info("v3"), game.getString(R.string.zalosdk_tracking_missing_login_channel));

        ready();
        // After login, "order 4" is rejected as an invalid transaction id while ids such as "v5"
        // pass that check.
        rejects(info("order 4"), "AppTranxID không hợp lệ");
        ZaloPaymentInfo noItems = info("v5");
        noItems.items = null;
        // Null items and a zero amount both fail the amount and items check with the same message.
        rejects(noItems, "Amount với danh sách item không hợp lệ");
        ZaloPaymentInfo freeItems = info("v6");
        freeItems.amount = 0;
        rejects(freeItems, "Amount với danh sách item không hợp lệ");
    }

    @Test
    public void theGatewayListsTheServersChannelsInItsOrderCollapsedBehindMore() throws Exception {
        ready();
        PaymentGatewayActivity gateway = pay(info("g1"));
        assertEquals("Sample game", text(gateway, R.id.zalosdk_bill_info_ctl));
        // The 20000 amount is shown with a dot as the thousands separator.
        assertEquals("20.000 VNĐ", text(gateway, R.id.payment_method_amount));

        // The gift code count arrives later from the server, so the test waits for its view to
        // appear.
        waitFor(() -> gateway.findViewById(R.id.number_gift_code).getVisibility() == View.VISIBLE);
        assertEquals("2", text(gateway, R.id.number_gift_code));
        // Three channel rows show first, followed by the row that expands the rest; expanding
        // shows all six in the server's order.
        assertEquals(asList("zalosdk_reddem_ctl", "zalosdk_google_wallet_ctl", "zalosdk_atm_ctl", "choose_another_channel"),
                rows(gateway));

        gateway.findViewById(R.id.choose_another_channel).performClick();
        assertEquals(asList("zalosdk_reddem_ctl", "zalosdk_google_wallet_ctl", "zalosdk_atm_ctl", "zalosdk_merge_card_ctl",
                "zalosdk_zing_coin_ctl", "zalosdk_credit_ctl"), rows(gateway));
        assertEquals("Tặng thêm 10%", text(gateway, R.id.zalosdk_merge_card_promotion));

        // Exiting finishes the gateway and reports a single cancel.
        gateway.findViewById(R.id.zalosdk_exit_ctl).performClick();
        assertTrue(gateway.isFinishing());
        assertEquals(asList("cancel"), results);
    }

    @Test
    public void aChannelMissingFromTheCachedPromotionsIsLeftOutOfTheGateway() throws Exception {
        ready();
        // pay() runs first so that the promotion is cached in zacPref before it is edited.
        ZaloPaymentService.Instance.pay(game, info("p1"), listener);
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        SharedPreferences pref = game.getSharedPreferences("zacPref", 0);
        JSONObject promotion = new JSONObject(pref.getString("promotion", "{}"));
        promotion.remove("atmChannel");
        // Removing atmChannel from the cached promotion before the gateway is built drops only the
        // ATM row, and no callback fires.
        pref.edit().putString("promotion", promotion.toString()).commit();

        PaymentGatewayActivity gateway = Robolectric.buildActivity(PaymentGatewayActivity.class, started[0]).setup().get();
        assertFalse(gateway.isFinishing());
        assertTrue(rows(gateway).contains("zalosdk_google_wallet_ctl"));
        assertFalse(rows(gateway).contains("zalosdk_atm_ctl"));
        assertTrue(results.isEmpty());
    }

    @Test
    public void withNoChannelOpenTheGatewayShowsMaintenanceAndBackCancels() throws Exception {
        ready();
        // setApp returns the previous settings, which the finally block puts back so other tests
        // still see their channels; an empty channel list shows the maintenance view.
        JSONObject settings = PaymentHost.setApp("1000",
                new JSONObject().put("channels", new JSONArray()).put("promotion", new JSONObject()));
        PaymentGatewayActivity gateway;
        try {
            gateway = pay(info("m1"));
        } finally {
            PaymentHost.setApp("1000", settings);
        }
        assertEquals(View.VISIBLE, gateway.findViewById(R.id.payment_maintance).getVisibility());
        assertEquals(View.GONE, gateway.findViewById(R.id.list_payment).getVisibility());
        assertEquals("Hệ thống thanh toán đang bảo trì, bạn vui lòng thử lại sau", text(gateway, R.id.maintance_title));

        // Backing out of maintenance reports one cancel.
        gateway.onBackPressed();
        assertTrue(gateway.isFinishing());
        assertEquals(asList("cancel"), results);
    }

    @Test
    public void aBankPaymentIsSubmittedPolledAndReportedOnce() throws Exception {
        ready();
        ActivityController<PaymentChannelActivity> controller = choose(info("atm1"), R.id.zalosdk_atm_ctl);
        PaymentChannelActivity channel = controller.get();
        channel.findViewById(R.id.zalosdk_channel_submit).performClick();
        // A status text appears while the transaction is being polled, but nothing is reported
        // yet.
        waitFor(() -> !text(channel, R.id.zalosdk_channel_status).isEmpty());
        assertTrue(results.isEmpty());

        // Advancing the looper five seconds runs the next poll, which finds the bank payment
        // complete on channel 181.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> !results.isEmpty());
        assertEquals(asList("ZAC_RESULTCODE_SUCCESS ZAC_TRANXSTATUS_SUCCESS 20000 181"), results);
        // The successful channel is saved in zacPref as zalosdk_last_success_channel.
        assertEquals(181, game.getSharedPreferences("zacPref", 0).getInt("zalosdk_last_success_channel", 0));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Giao dịch thành công", shadowOf(dialog).getMessage().toString());
        // Confirming the success dialog finishes the channel screen; the back press and destroy
        // afterwards add no second report.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(channel.isFinishing());
        channel.onBackPressed();
        controller.destroy();
        assertEquals(1, results.size());
    }

    @Test
    public void anUnpaidGooglePurchaseIsACancel() throws Exception {
        ready();
        ActivityController<PaymentChannelActivity> controller = choose(info("gc1"), R.id.zalosdk_google_wallet_ctl);
        // Without setPaying the purchase is not paid, which is reported as a cancel, and no
        // uncompleted transaction is stored.
        controller.get().findViewById(R.id.zalosdk_channel_submit).performClick();
        waitFor(() -> !results.isEmpty());
        controller.destroy();
        assertEquals(asList("cancel"), results);
        assertEquals(0, ZaloPaymentService.Instance.getTotalUncompletedTx(game));
    }

    /** A paid Google purchase whose verification the server never gets stays stored, reported as processing. */
    private void storeUnverifiedGooglePurchase(String appTranxID) throws Exception {
        ready();
        // setPaying(true) makes the billing service complete the purchase; the outer finally turns
        // it off again for other tests.
        InAppBillingService.setPaying(true);
        try {
            ActivityController<PaymentChannelActivity> controller = choose(info(appTranxID), R.id.zalosdk_google_wallet_ctl);
            controller.get().findViewById(R.id.zalosdk_channel_submit).performClick();
            // Requests run one after another: this one holds back the verification queued after the purchase.
            CountDownLatch hold = new CountDownLatch(1);
            // execute() queues the task on AsyncTask's serial executor, so the verification queued
            // after the purchase cannot run until the latch is released.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        hold.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    return null;
                }
            }.execute();
            // Once the paid purchase is stored as uncompleted, the server is stopped before the
            // verification runs, so that verification fails.
            waitFor(() -> ZaloPaymentService.Instance.getTotalUncompletedTx(game) == 1);
            StandInServer.stop();
            hold.countDown();
            try {
                waitFor(() -> !results.isEmpty());
            } finally {
                // Restarts the server even if no report arrives, so later tests have it.
                StandInServer.start();
            }
            controller.destroy();
        } finally {
            InAppBillingService.setPaying(false);
        }
        // A purchase whose verification failed is reported as processing with amount 0 on channel
        // 220, and it stays stored.
        assertEquals(asList("ZAC_RESULTCODE_SUCCESS ZAC_TRANXSTATUS_PROCESSING 0 220"), results);
        assertEquals(1, ZaloPaymentService.Instance.getTotalUncompletedTx(game));
    }

    @Test
    public void aStoredGooglePurchaseIsVerifiedAtTheNextStart() throws Exception {
        storeUnverifiedGooglePurchase("gs1");
        // Wrapping the application again acts as the next app start, which verifies the stored
        // purchase; results stays at one, so the payment listener gets no second report.
        ZaloSDKApplication.wrap(RuntimeEnvironment.getApplication());
        waitFor(() -> ZaloPaymentService.Instance.getTotalUncompletedTx(game) == 0);
        assertEquals(1, results.size());
    }

    @Test
    public void theRetryScreenVerifiesTheUncompletedPurchasesForItsListener() throws Exception {
        storeUnverifiedGooglePurchase("gr1");
        List<String> retried = new ArrayList<>();
        // processUncompletedTx opens a retry screen showing the count, and it reports the verified
        // purchase to its own listener with the amount and the transaction id.
        ZaloPaymentService.Instance.processUncompletedTx(game, r -> retried.add(r.resultCode + " " + r.amount + " " + r.appTranxID));
        ActivityController<PaymentChannelActivity> retry = Robolectric.buildActivity(PaymentChannelActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        assertEquals("Đang kiểm tra lại 1 giao dịch chưa hoàn tất", text(retry.get(), R.id.zalosdk_message_ctl));
        waitFor(() -> !retried.isEmpty());
        assertEquals(asList("ZAC_RESULTCODE_SUCCESS 20000 gr1"), retried);
        assertEquals(0, ZaloPaymentService.Instance.getTotalUncompletedTx(game));
        // The OK button finishes the retry screen, and the original listener still has only its
        // first report.
        retry.get().findViewById(R.id.zalosdk_ok_ctl).performClick();
        assertTrue(retry.get().isFinishing());
        assertEquals(1, results.size());
    }

    @Test
    public void smsTransactionsArePolledToSuccessFailureAndTimeout() throws Exception {
        ready();
        // The SMS row is used only with the telephony feature declared.
        shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        List<Intent> messages = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ActivityController<PaymentChannelActivity> controller = choose(info("sms" + i), R.id.zalosdk_sms_ctl);
            controller.get().findViewById(R.id.zalosdk_channel_submit).performClick();
            waitFor(() -> controller.get().isFinishing());
            // Each SMS payment finishes its screen after starting a messaging intent whose body is
            // the text to send.
            messages.add(shadowOf(controller.get()).getNextStartedActivity());
            controller.destroy();
        }
        assertEquals(3, results.size());
        // Each SMS payment is reported as processing with the full amount on channel 160.
        assertEquals("ZAC_RESULTCODE_SUCCESS ZAC_TRANXSTATUS_PROCESSING 20000 160", results.get(2));
        assertEquals("smsto:8720", messages.get(0).getDataString());

        // The server is told the first message arrived at 8720, the number it was addressed to,
        // and the second at 8750; the third is never sent.
        PaymentHost.receiveSms("8720", messages.get(0).getStringExtra("sms_body"));
        PaymentHost.receiveSms("8750", messages.get(1).getStringExtra("sms_body"));
        // The call with a null listener runs first, and the test records only what the second call
        // reports.
        ZaloPaymentService.Instance.getSucessSMSTransaction(game, null);
        List<String> reported = new ArrayList<>();
        ZaloPaymentService.Instance.getSucessSMSTransaction(game, new ZaloSMSPaymentListener() {
            @Override
            public void onComplete(ZaloPaymentWraper r) {
                reported.add(r.appTranxID + " " + r.resultCode + " " + r.status + " " + r.amount);
            }

            @Override
            public void onSMSTransactionTimeOut() {
                reported.add("timeout");
            }
        });
        waitFor(() -> reported.contains("timeout"));
        // The short sleep and idle let any late callback arrive, so the list shows nothing was
        // reported after the timeout.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(asList("sms0 ZAC_RESULTCODE_SUCCESS ZAC_TRANXSTATUS_SUCCESS 20000",
                "sms1 ZAC_RESULTCODE_FAIL ZAC_TRANXSTATUS_FAIL 0", "timeout"), reported);
        // The third, unsent transaction is still counted as processing.
        assertEquals(1, ZaloPaymentService.Instance.getTotalSMSTransactionProcessing());
    }
}
