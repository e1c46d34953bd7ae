/*
 * Runs payments and tracks SMS payments whose outcome arrives later. pay validates the order,
 * loads payment info through GetPaymentInfoTask and then opens PaymentGatewayActivity.
 * saveSMSTransaction writes SMS transactions to a local store and a pending list.
 * getSucessSMSTransaction loads the stored rows and posts a message to a background HandlerThread,
 * whose handler starts a Timer that polls the status URL every 5 seconds until the lists empty or
 * a 10 second window ends. Results reach the SMS listener on the main thread, and Google billing
 * calls are forwarded to one lazily created GooglePaymentServices.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager;
import com.ralravel.zalo.zalosdk.common.DimensionHelper;
import com.ralravel.zalo.zalosdk.common.TransactionGoogle;
import com.ralravel.zalo.zalosdk.common.TransactionGoogleDataSource;
import com.ralravel.zalo.zalosdk.common.TransactionHelper;
import com.ralravel.zalo.zalosdk.common.TransactionSMS;
import com.ralravel.zalo.zalosdk.common.TransactionSMSDataSource;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.googlebilling.IabHelper;
import com.ralravel.zalo.zalosdk.googlebilling.Purchase;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.resource.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Handler.Callback both for the background check-sms handler and for the main-looper
 * handler built in cancelTimer, so handleMessage runs on either thread depending on the message.
 */
public class ZaloPaymentService implements Handler.Callback {

    /**
     * Message codes: ACT_SMS starts polling on the worker thread, and ACT_SMS_TIME_OUT is sent to
     * the main looper when polling stops.
     */
    private static final int ACT_SMS = 0x4000;
    private static final int ACT_SMS_TIME_OUT = 0x4001;

    /**
     * Single shared instance; the private constructor keeps callers from creating others, so the
     * listeners and SMS lists below are process-wide.
     */
    public static final ZaloPaymentService Instance = new ZaloPaymentService();
    Handler handler;
    /**
     * Absolute deadline in epoch milliseconds for the current polling round, reset each time
     * scheduleTimer runs.
     */
    private long smsTimeOut;
    private ZaloSMSPaymentListener smsPaymentListener;
    private TransactionSMSDataSource smsDataSource;
    /**
     * Transactions saved since the last poll; each timer tick moves them into listTranxID,
     * skipping any whose appTranxID is already there.
     */
    List<TransactionSMS> tempTranxID;
    /**
     * Working set sent to the status URL on each tick; successful, failed and expired entries are
     * removed from it as they resolve.
     */
    List<TransactionSMS> listTranxID;
    HandlerThread thread;
    Timer timer;
    private ZaloPaymentListener paymentListener;
    private ZaloTransactionListener transactionListener;
    private GooglePaymentServices googlePaymentServices;
	
    final String TAG = "ZaloPaymentService";
    private SharedPreferences sp;
	/**
	 * Set while a polling round is active so repeated getSucessSMSTransaction calls return at
	 * once; cleared by cancelTimer and by each early exit of that method.
	 */
	private boolean isRunningGetSuccessSMS = false;

    private ZaloPaymentService() {

    }

    /**
     * Each constant carries a wire name identical to its identifier, which toString returns and
     * equalsName compares against.
     */
    public enum PaymentMethodType {

        ZING_CARD("ZING_CARD"),
        TELCO("TELCO"),
        TELCO_MOBI("TELCO_MOBI"),
        TELCO_VIETTEL("TELCO_VIETTEL"),
        TELCO_VINAPHONE("TELCO_VINAPHONE"),
        ATM("ATM"),
        SMS("SMS"),
        ZING_XU("ZING_XU"),
        GOOGLE_WALLET("GOOGLE_WALLET"),
        GIFT_CODE("GIFT_CODE"),
        MERGE_CARD("MERGE_CARD"),
        CREDIT_CARD("CREDIT_CARD");

        private final String name;

        private PaymentMethodType(String s) {
            name = s;
        }

        /**
         * Null-safe, case-sensitive comparison: equalsName(null) is false and "sms" does not match
         * SMS.
         */
        public boolean equalsName(String otherName) {
            return (otherName == null) ? false : name.equals(otherName);
        }

        public String toString() {
            return this.name;
        }

        /**
         * Builds a new mutable list in declaration order on each call, so a caller may change it
         * without affecting others.
         */
        public static List<PaymentMethodType> all() {
            List<PaymentMethodType> types = new ArrayList<PaymentMethodType>();
            for (PaymentMethodType m : PaymentMethodType.values()) {
                types.add(m);
            }
            return types;
        }
    }

    /**
     * Lets the user pick any method, by passing a null type and therefore a null option.
     */
    public void pay(final Activity owner, ZaloPaymentInfo info, ZaloPaymentListener listener) {

        pay(owner, null, info, listener);
    }

    public void pay(final Activity owner, PaymentMethodType methodType, ZaloPaymentInfo info, ZaloPaymentListener listener) {
        ZaloPaymentOption option = null;
        // A chosen method is wrapped with the full method list; with no method the option stays
        // null and no paymentOption extra is sent.
        if (methodType != null) {
            option = new ZaloPaymentOption(methodType, PaymentMethodType.all());
        }
        pay(owner, info, option, listener);
    }

    public void pay(final Activity owner, final ZaloPaymentInfo info, final ZaloPaymentOption option,
            final ZaloPaymentListener paymentListener) {
        DimensionHelper.getDensity(owner);
        // The preferences and the stored listener are set before validation, so they are replaced
        // even when the parameters are rejected.
        sp = owner.getSharedPreferences("zacCookie", Context.MODE_PRIVATE);

        this.paymentListener = paymentListener;
        // Validation runs before any network work; on failure the user sees the message as a toast
        // and the listener gets onCancel, with no payment screen shown.
        final String detectedError = validatePaymentParams(owner, info);
        if (detectedError != null) {
            Toast.makeText(owner, detectedError, Toast.LENGTH_LONG).show();
            if (paymentListener != null) {
                paymentListener.onCancel();
            }
            return;
        }
        initCookie();

        final ProgressDialog progressDialog = new ProgressDialog(owner);

        // Callbacks from GetPaymentInfoTask drive the progress dialog: onLoading shows it, and
        // onSuccess or onError closes it.
        GetPaymentInfoTask.GetPaymentInfoListener listener = new GetPaymentInfoTask.GetPaymentInfoListener() {
            @Override
            public void onSuccess() {
                closeDialog(owner, progressDialog);
                Intent intent = new Intent(owner, PaymentGatewayActivity.class);
                try {
                    // A serialisation failure is only printed; the activity is still started
                    // without the payInfo extra.
                    intent.putExtra("payInfo", info.toJSONString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (option != null) {
                    intent.putExtra("paymentOption", option.toJSONString());
                }
                // CLEAR_TOP with SINGLE_TOP reuses an existing gateway activity in the task
                // instead of stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                owner.startActivity(intent);
            }

            @Override
            public void onError(final JSONObject errorObject) {
                owner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeDialog(owner, progressDialog);
                        PaymentAlertDialog paymentAlertDialog = new PaymentAlertDialog(owner);
                        // A null error object is treated as a network failure; an error with any
                        // code other than the maintenance one just closes the dialog and shows no
                        // alert.
                        if (errorObject == null) {
                            paymentAlertDialog.showAlert("M\u1ea1ng kh\u00f4ng \u1ed5n \u0111\u1ecbnh, vui l\u00f2ng th\u1eed l\u1ea1i sau");
                        } else {
                            // -4444: system under maintenance
                            if (errorObject.optInt("errorCode", -1) == -4444) {
                                paymentAlertDialog.showAlert("H\u1ec7 th\u1ed1ng \u0111ang b\u1ea3o tr\u00ec, b\u1ea1n vui l\u00f2ng th\u1eed l\u1ea1i sau");
                            }
                        }
                    }
                });
            }

            @Override
            public void onLoading() {
                showDialog(owner, progressDialog);
            }
        };

        GetPaymentInfoTask.getInstance().execute(owner.getApplicationContext(), listener);
    }

    /**
     * Configures the dialog as non-cancelable and shows it only while the owning activity is not
     * finishing.
     */
    private void showDialog(final Activity owner, ProgressDialog progressDialog) {
        try {
            progressDialog.setTitle("");
            progressDialog.setMessage("Đang xử lý");
            progressDialog.setCancelable(false);
            if (owner != null && !owner.isFinishing()) {
                progressDialog.show();
            }
        } catch (Exception ignore) {
            // dialog errors are ignored
        }
    }

    /**
     * Dismisses the dialog only when it is showing and the activity is not finishing.
     */
    private void closeDialog(final Activity owner, ProgressDialog progressDialog) {
        try {
            if (owner != null && !owner.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception ignore) {
            // dialog errors are ignored
        }
    }

    /**
     * Returns the first error message found, or null when the order is acceptable; checks run in
     * order, so only one problem is reported at a time.
     */
    private String validatePaymentParams(Context context, ZaloPaymentInfo info) {

        if (TextUtils.isEmpty(info.appUser)) {
            return context.getString(R.string.zalosdk_payment_missing_app_user);
        }
        // Besides the order itself, the tracking storage must hold an app user and the SDK must
        // have a login channel.
        if (TextUtils.isEmpty(ZingAnalyticsManager.getInstance().getStorage().getAppUser())) {
            return context.getString(R.string.zalosdk_tracking_missing_app_user);
        }
        if (TextUtils.isEmpty(ZaloSDK.Instance.getLoginChannel())) {
            return context.getString(R.string.zalosdk_tracking_missing_login_channel);
        }
        // Allows 1 to 50 letters, digits, underscores or hyphens: "order-123" passes, while "order
        // 123" or an empty ID fails.
        if (!info.appTranxID.matches("[\\w-]{1,50}")) {
            return "AppTranxID không hợp lệ";
        }
        if (info.appTime <= 0) {
            return "AppTime không hợp lệ";
        }
        if (info.amount < 0) {
            return "Amount không hợp lệ";
        }
        // Amount and items must agree: with an item list the amount must be above zero, and
        // without one it must be exactly zero, so null items with amount 5000 are rejected, as is
        // a list with amount 0.
        if (info.items != null) {
            if (info.amount == 0) {
                return "Amount với danh sách item không hợp lệ";
            }
            for (ZaloPaymentItem item : info.items) {
                // Item IDs may also contain dots, up to 100 characters; names take any 1 to 100
                // characters except line breaks.
                if (!item.itemID.matches("[\\w-\\.]{1,100}")) {
                    return "ItemID không hợp lệ";
                }
                if (!item.itemName.matches(".{1,100}")) {
                    return "ItemName không hợp lệ";
                }
                // Price and quantity must both be positive.
                if (item.itemPrice <= 0) {
                    return "ItemPrice không hợp lệ";
                }
                if (!(item.itemQuantity > 0)) {
                    return "ItemQuantity không hợp lệ";
                }
            }
        } else {
            if (info.amount > 0) {
                return "Amount với danh sách item không hợp lệ";
            }
        }

        return null;
    }

    /**
     * Persists the transaction and queues it in tempTranxID for the next poll; appTranxID is not
     * checked here, but a transaction without zacTranxID, sender or status URL is dropped with no
     * error.
     */
    protected void saveSMSTransaction(Context context, String appTranxID, String zacTranxID, String from, String statusUrl) {
        Log.i(TAG, "saveSMSTransaction : appTranxID " + appTranxID + " zacTranxID: " + zacTranxID);
        if (TextUtils.isEmpty(zacTranxID) || TextUtils.isEmpty(from) || TextUtils.isEmpty(statusUrl)) {
            return;
        }

        if (smsDataSource == null) {
            smsDataSource = new TransactionSMSDataSource(context);
        }
        // Entries expire 30 minutes after saving: 30 * 60 * 1000 = 1,800,000 ms, after which
        // removeExpiredTransaction reports them as timed out.
        long expiredTime = System.currentTimeMillis() + 30 * 60 * 1000;
        TransactionSMS transactionSMS = new TransactionSMS(appTranxID, zacTranxID, from, statusUrl, expiredTime);
        smsDataSource.addTransactionSMS(transactionSMS);
        if (tempTranxID == null) {
            tempTranxID = new ArrayList<>();
        }
        tempTranxID.add(transactionSMS);
    }

    /**
     * Counts stored SMS rows; returns 0 until saveSMSTransaction or getSucessSMSTransaction has
     * created the data source in this process.
     */
    public int getTotalSMSTransactionProcessing() {
        if (smsDataSource != null) {
            List<TransactionSMS> transactionSMSes = smsDataSource.getListTransaction();
            if (transactionSMSes != null) {
                return transactionSMSes.size();
            }
        }

        return 0;
    }

    /**
     * Starts one polling round for stored and newly saved SMS transactions. Rows already marked
     * successful in storage are reported right away by removeSucessTransaction; the rest are
     * handed to the worker thread through ACT_SMS.
     */
    public synchronized void getSucessSMSTransaction(Context context, ZaloSMSPaymentListener zaloSMSPaymentListerner) {
        Log.d(TAG, "isRunningGetSuccessSMS: " + isRunningGetSuccessSMS);
		if (isRunningGetSuccessSMS) {
            return;
        }
		isRunningGetSuccessSMS = true;
		try {
			this.smsPaymentListener = zaloSMSPaymentListerner;
			if (smsDataSource == null) {
				smsDataSource = new TransactionSMSDataSource(context);
			}
			if (tempTranxID == null) {
				tempTranxID = new ArrayList<TransactionSMS>();
			}
			if (listTranxID == null) {
				listTranxID = new ArrayList<TransactionSMS>();
			}
			// Stored rows replace what an earlier call loaded. Only transactions coming from
			// tempTranxID are deduplicated against this list.
			listTranxID.clear();
			listTranxID.addAll(smsDataSource.getListTransaction());
			// Without a listener there is nobody to report to, so no round starts and the guard
			// flag is released.
			if (this.smsPaymentListener == null) {
				isRunningGetSuccessSMS = false;
				return;
			}
			if (listTranxID.isEmpty() && tempTranxID.isEmpty()) {
				isRunningGetSuccessSMS = false;
				return;
			}
			removeSucessTransaction(listTranxID);
			sendMessage(ACT_SMS);
		} catch (Exception e) {
			isRunningGetSuccessSMS = false;
		}
    }

    /**
     * Creates the billing service once; later calls are ignored, including their listener, until
     * destroyGooglePaymentResource clears it.
     */
    protected void setupGoogleBilling(Activity owner, String base64PublicKey, IabHelper.OnIabSetupFinishedListener pListener) {
        if (googlePaymentServices == null) {
            googlePaymentServices = new GooglePaymentServices();
            googlePaymentServices.setupGoogleBilling(owner, base64PublicKey, pListener);
        }
    }

    /**
     * These delegates do nothing, or return an empty price or false, when billing has not been set
     * up.
     */
    protected void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener pListener) {
        if (googlePaymentServices != null) {
            googlePaymentServices.queryInventoryAsync(pListener);
        }
    }

    protected void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener consumeFinishedListener) {
        if (googlePaymentServices != null) {
            googlePaymentServices.consumeAsync(purchase, consumeFinishedListener);
        }
    }

    protected void launchPurchaseFlow(Activity owner,
            String sku, String itemType, int requestCode, IabHelper.OnIabPurchaseFinishedListener pListener, String id) {
        if (googlePaymentServices != null) {
            googlePaymentServices.launchPurchaseFlow(owner, sku, itemType, requestCode, pListener, id);
        }
    }

    /**
     * Releases billing resources and drops the instance so the next setupGoogleBilling builds a
     * fresh one.
     */
    public void destroyGooglePaymentResource() {
        if (googlePaymentServices != null) {
            googlePaymentServices.destroy();
            googlePaymentServices = null;
        }
    }

    protected String getPricesDev(String productID, String itemType) {
        if (googlePaymentServices != null) {
            return googlePaymentServices.getPricesDev(productID, itemType);
        }
        return "";
    }

    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (googlePaymentServices != null) {
            return googlePaymentServices.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    @SuppressWarnings({"unused"})
    public void processUncompletedTx(Activity owner, ZaloTransactionListener listener) {
        this.transactionListener = listener;
        // Stores the listener for getTransactionListener and opens the channel activity with the
        // retry layout as its channel extra.
        Intent intent = new Intent(owner, PaymentChannelActivity.class);
        intent.putExtra("channel", R.layout.zalosdk_retry);
        owner.startActivity(intent);
    }

    @SuppressWarnings({"unused"})
    public int getTotalUncompletedTx(Context context) {
        TransactionHelper transactionHelper = new TransactionHelper(context);
        return transactionHelper.getUncompletedTransactionNumber();
    }

    /**
     * Returns a fresh null-object listener when none is set, so callers can invoke callbacks
     * without null checks.
     */
    protected ZaloPaymentListener getPaymentListner() {
        if (paymentListener == null) {
            return new NullZaloPaymentListener();
        }
        return paymentListener;
    }

    /**
     * Same null-object fallback as getPaymentListner, for the listener set by
     * processUncompletedTx.
     */
    public ZaloTransactionListener getTransactionListener() {

        if (transactionListener == null) {
            return new NullZaloTransactionListener();
        }
        return transactionListener;
    }

    public void initCookie() {
    }

    /**
     * Lazily starts the check-sms worker thread and its handler; both are rebuilt after
     * cancelTimer has quit and cleared the thread, because the old handler's looper is then gone.
     */
    private synchronized void sendMessage(int actionID) {
        if (handler == null || thread == null) {
            thread = new HandlerThread("check-sms", 5);
            thread.start();
            handler = new Handler(thread.getLooper(), this);
        }
        Message message = new Message();
        message.what = actionID;
        handler.sendMessage(message);
    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case ACT_SMS:
                scheduleTimer();
                break;

            case ACT_SMS_TIME_OUT:
                if (smsPaymentListener != null) {
                    smsPaymentListener.onSMSTransactionTimeOut();
                }

                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * Ends a polling round: releases the guard, notifies the listener of the timeout through the
     * main looper, stops the timer and worker thread, and empties both lists so the next round
     * starts from storage.
     */
    private void cancelTimer() {
		isRunningGetSuccessSMS = false;
        // A main-looper handler is built here because the worker thread is quit just below.
        Handler handler = new Handler(Looper.getMainLooper(), this);
        Message message = new Message();
        message.what = ACT_SMS_TIME_OUT;
        handler.sendMessage(message);
        Log.d(TAG, "TIMER WAS CANCELLED");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (thread != null) {
            thread.quit();
            thread = null;
        }
        if (tempTranxID != null && !tempTranxID.isEmpty()) {
            tempTranxID.clear();
        }
        if (listTranxID != null && !listTranxID.isEmpty()) {
            listTranxID.clear();
        }
    }

    /**
     * Restarts polling with a fresh deadline, cancelling any timer left from an earlier round
     * first.
     */
    private void scheduleTimer() {
        if (listTranxID.isEmpty() && tempTranxID.isEmpty()) {
            cancelTimer();
            return;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Deadline is 2 * 5 * 1000 = 10,000 ms ahead while ticks come every 5,000 ms starting at
        // once, so a round makes about two or three queries before a tick finds the deadline
        // passed and calls cancelTimer.
        smsTimeOut = System.currentTimeMillis() + 2 * 5 * 1000;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                if (smsTimeOut < System.currentTimeMillis()) {
                    cancelTimer();
                    return;
                }

                // Any exception from the query, including network or JSON failures, ends the whole
                // round rather than retrying on the next tick.
                try {
                    getSMSStatus();
                } catch (JSONException e) {
                    cancelTimer();
                } catch (Exception e) {
                    cancelTimer();
                }
            }
        }, 0, 5 * 1000);
    }

    /**
     * Deduplicates by appTranxID, unlike getTransactionSMS, which matches zacTranxID.
     */
    private boolean checkContainTransaction(List<TransactionSMS> listTranxID, TransactionSMS elm) {
        for (TransactionSMS element : listTranxID) {
            if (element.appTranxID.equals(elm.appTranxID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One poll: merges queued transactions, queries the status of all of them in one request, then
     * drops expired ones. An empty working set ends the round.
     */
    private void getSMSStatus() throws JSONException {

        if (!tempTranxID.isEmpty()) {
            for (TransactionSMS transactionSMS : tempTranxID) {
                if (!checkContainTransaction(listTranxID, transactionSMS)) {
                    listTranxID.add(transactionSMS);
                }
            }
            tempTranxID.clear();
        }

        if (listTranxID.isEmpty()) {
            cancelTimer();
            return;
        }

        // IDs are joined with spaces, trimmed, then spaces turned to commas: "A1" and "B2" give
        // "A1 B2 ", then "A1 B2", then "A1,B2".
        StringBuilder builder = new StringBuilder(256);
        for (TransactionSMS transactionSMS : listTranxID) {
            builder.append(transactionSMS.zacTranxID).append(" ");
        }
        String zacTranxIDs = builder.toString().trim();
        zacTranxIDs = zacTranxIDs.replace(" ", ",");

        // The first entry's status URL, and below its sender, serve the whole batch. Expiry is
        // checked after the query, so a transaction resolved in this tick is reported by its
        // result rather than as a timeout.
        getSMSStatus(listTranxID, zacTranxIDs, listTranxID.get(0).statusUrl);
        removeExpiredTransaction(listTranxID);
    }

    /**
     * Posts the comma-separated IDs with the sender and SDK version, and reads the reply as a JSON
     * array of objects carrying zacTranxId and status.
     */
    private void getSMSStatus(final List<TransactionSMS> listTranxID, String zacTranxIDs, String statusUrl)
            throws JSONException {
        StringBuilder builder = new StringBuilder(256);

        try {
            // decode url
            builder.append(URLDecoder.decode(statusUrl, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Submit: " + builder.toString());
        HttpClientRequest httpClientRequest = new HttpClientRequest(
                HttpClientRequest.Type.POST, builder.toString());
        httpClientRequest.addParams("zacTranxID", zacTranxIDs);
        httpClientRequest.addParams("from", listTranxID.get(0).from);
        httpClientRequest.addParams("version", ZaloSDK.Instance.getVersion());
        String data = httpClientRequest.getText();
        JSONArray arr = new JSONArray(data);
        if (arr == null) {
            return;
        }
        Log.d(TAG, "Result: " + arr.toString());
        int l = arr.length();
        TransactionSMS transactionSMS;
        for (int i = 0; i < l; i++) {
            JSONObject content = arr.getJSONObject(i);
            int status = content.getInt("status");
            transactionSMS = getTransactionSMS(listTranxID,
                    content.getString("zacTranxId"));
            // Status 1, the SUCCESS ordinal, means paid. With a listener the row is deleted and
            // success with the reported amount is sent; without one the row is kept and marked
            // successful with its amount, so removeSucessTransaction can report it in a later
            // round.
            if (status == ZaloPaymentStatus.ZAC_TRANXSTATUS_SUCCESS.ordinal()) {
                long amount = content.optLong("amount");
                Log.d(TAG, "removeSucessTransaction LIST " + transactionSMS.zacTranxID);
                listTranxID.remove(transactionSMS);
                if (smsPaymentListener != null) {
                    int row = smsDataSource.deleteTransaction(transactionSMS.appTranxID);
                    Log.d(TAG, "removeSucessTransaction DB: " + transactionSMS.zacTranxID + " " + row + " row");

                    ZaloPaymentWraper wraper = new ZaloPaymentWraper(
                            ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS,
                            ZaloPaymentStatus.ZAC_TRANXSTATUS_SUCCESS,
                            amount, transactionSMS.appTranxID, 160, null, null);
                    callBackToMainThread(wraper);
                } else {
                    transactionSMS.status = ZaloPaymentStatus.ZAC_TRANXSTATUS_SUCCESS
                            .ordinal();
                    transactionSMS.amount = amount;
                    smsDataSource.updateTransactionSMS(transactionSMS);
                    Log.d(TAG, "updateTransactionSMS DB: " + transactionSMS.zacTranxID);
                }
            } else {
                // A negative status means failed: the listener, if any, is told, and the row is
                // deleted either way. Status 0 or other positive values leave the transaction for
                // the next tick.
                if (status < 0) {
                    Log.d(TAG, "removeFailTransaction LIST " + transactionSMS.zacTranxID);
                    listTranxID.remove(transactionSMS);
                    if (smsPaymentListener != null) {
                        ZaloPaymentWraper wraper = new ZaloPaymentWraper(
                                ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL,
                                ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL,
                                0, transactionSMS.appTranxID, 160, null, null);
                        callBackToMainThread(wraper);
                    }
                    int row = smsDataSource.deleteTransaction(transactionSMS.appTranxID);
                    Log.d(TAG, "removeFailTransaction DB: " + transactionSMS.zacTranxID + " " + row + " row");
                }
            }
        }
    }

    /**
     * Removes entries whose stored status is success, deletes their rows and reports each with its
     * stored amount; removing through the Iterator keeps the loop valid while the list shrinks.
     */
    private void removeSucessTransaction(List<TransactionSMS> listTranxID) {
        Iterator<TransactionSMS> ite = listTranxID.iterator();
        TransactionSMS transactionSMS;
        while (ite.hasNext()) {
            transactionSMS = ite.next();
            if (transactionSMS.status == ZaloPaymentStatus.ZAC_TRANXSTATUS_SUCCESS.ordinal()) {
                Log.d(TAG, "removeSucessTransaction LIST CACHE" + transactionSMS.zacTranxID);
                ite.remove();
                if (smsPaymentListener != null) {
                    int row = smsDataSource.deleteTransaction(transactionSMS.appTranxID);
                    Log.d(TAG, "removeSucessTransaction DB CACHE: " + transactionSMS.zacTranxID + " " + row + " row");
                    ZaloPaymentWraper wraper = new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS,
                            ZaloPaymentStatus.ZAC_TRANXSTATUS_SUCCESS, transactionSMS.amount, transactionSMS.appTranxID, 160, null, null);
                    callBackToMainThread(wraper);
                }
            }
        }
    }

    /**
     * Expired entries are reported as SMS timeout with failed status, and their rows are deleted
     * whether or not a listener is set.
     */
    private void removeExpiredTransaction(List<TransactionSMS> listTranxID) {
        Iterator<TransactionSMS> ite = listTranxID.iterator();
        TransactionSMS transactionSMS;
        while (ite.hasNext()) {
            transactionSMS = ite.next();
            if (transactionSMS.expiredTime <= System.currentTimeMillis()) {
                Log.d(TAG, "removeExpiredTransaction LIST " + transactionSMS.zacTranxID);
                ite.remove();
                if (smsPaymentListener != null) {
                    ZaloPaymentWraper wraper = new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_SMS_TIMEOUT,
                            ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL, 0, transactionSMS.appTranxID, 160, null, null);
                    callBackToMainThread(wraper);
                }
                int row = smsDataSource.deleteTransaction(transactionSMS.appTranxID);
                Log.d(TAG, "removeExpiredTransaction DB: " + transactionSMS.zacTranxID + " " + row + " row");
            }
        }
    }

    /**
     * Callbacks are posted to the main thread because polling runs on the Timer's thread; the
     * listener is read when the post runs, so one cleared in between gets nothing.
     */
    private void callBackToMainThread(final ZaloPaymentWraper wraper) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (smsPaymentListener != null) {
                    smsPaymentListener.onComplete(wraper);
                }
            }
        });
    }

    /**
     * Returns null when no entry has that zacTranxID.
     */
    private TransactionSMS getTransactionSMS(List<TransactionSMS> listTranxID, String zacTranxID) {
        TransactionSMS result = null;
        for (TransactionSMS element : listTranxID) {
            if (element.zacTranxID.equals(zacTranxID)) {
                result = element;
                break;
            }
        }
        return result;
    }

    /**
     * Resubmits verification for each stored Google purchase as its own request; an exception
     * stops the remaining ones and is only logged.
     */
    public static void retryGoogleInAppBilling(Context context) {
        try {
            TransactionGoogleDataSource transactionGoogleDataSource = new TransactionGoogleDataSource(context);
            List<TransactionGoogle> listTransaction = transactionGoogleDataSource.getListTransaction();
            for (TransactionGoogle transactionGoogle : listTransaction) {
                VerifyGooglePaymentTask verifyGooglePaymentTask = new VerifyGooglePaymentTask(transactionGoogle.getReceipt(),
                        transactionGoogle.getSig(), transactionGoogle.getZacTranxID(),
                        transactionGoogle.getDeveloperPayload(), transactionGoogleDataSource, true);
                CommonPaymentAdapter.PaymentHttpRequest paymentHttpRequest = new CommonPaymentAdapter.PaymentHttpRequest();
                paymentHttpRequest.execute(verifyGooglePaymentTask);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Runs the payment-info load with no listener, so its result is not reported to the caller.
     */
    public static void exeGetPaymentInfoTask(Context context) {
        GetPaymentInfoTask.getInstance().execute(context, null);
    }
}
