/*
 * Wraps the billing service for one-time products behind asynchronous calls. startSetup must run
 * first: it asks the service whether in-app billing is supported, and only on success keeps it in
 * service. Every later call checks service and answers IABHELPER_NOT_SET_UP while it is null. Each
 * asynchronous call posts a Runnable that talks to the service and hands an IabResult, plus an
 * Inventory or Purchase where one applies, to its listener. Purchases come back in Bundles as JSON
 * texts paired with signatures, and are consumed by the token read out of that JSON.
 */
package com.caldaza.utils.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing of one-time products through the Play billing service. Every answer reaches its
 * listener later on the main thread, never inside the call. The service completes a purchase
 * itself, so no activity is started and handleActivityResult has nothing to take.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_NOT_SET_UP = -1008;
    public static final String ITEM_TYPE_INAPP = "inapp";

    private final Activity activity;
    /**
     * Every Runnable goes to this one main-looper handler, so they run one at a time in the order
     * posted. A query posted right after startSetup therefore runs after the setup check has set
     * or left service.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until the setup check returns OK, and never cleared afterwards. It is written inside a
     * posted Runnable, but isSetupDone may read it from any thread, hence volatile.
     */
    private volatile InAppBillingService service;

    public IabHelper(Activity activity, String base64PublicKey) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * True only once startSetup's check has succeeded. While the posted setup has not yet run it
     * is false, even if setup is going to succeed.
     */
    public boolean isSetupDone() {
        return service != null;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                InAppBillingService billing = InAppBillingService.getInstance();
                int response = billing.isBillingSupported(activity.getPackageName(), ITEM_TYPE_INAPP);
                // On any other code service stays null, so every later call reports not set up
                // rather than reaching the service.
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    service = billing;
                }
                // The listener gets the service's own code, so a failure carries the service's
                // reason, not a helper code.
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing unavailable."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (service == null) {
                    listener.onQueryInventoryFinished(notSetUp(), null);
                    return;
                }
                // Asks for the owned one-time purchases, i.e. those not yet consumed.
                Bundle owned = service.getPurchases(activity.getPackageName(), ITEM_TYPE_INAPP);
                int response = owned.getInt(InAppBillingService.RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    listener.onQueryInventoryFinished(new IabResult(response, "Error refreshing inventory."), null);
                    return;
                }
                Inventory inventory = new Inventory();
                ArrayList<String> data = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
                // Data and signature lists are paired by index: the signature at i belongs to the
                // purchase text at i.
                for (int i = 0; i < data.size(); i++) {
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * Buys sku; when it is already owned (7), that purchase is consumed and the purchase tried once more.
     */
    public void launchPurchaseFlowWithRetry(final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (service == null) {
                    listener.onIabPurchaseFinished(notSetUp(), null);
                    return;
                }
                // First attempt. If the sku is already owned, every owned purchase of that sku is
                // consumed and the purchase is tried exactly once more. There is no third try,
                // whatever the second answer is.
                Bundle answer = buy(sku);
                if (answer.getInt(InAppBillingService.RESPONSE_CODE) == InAppBillingService.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                    Bundle owned = service.getPurchases(activity.getPackageName(), ITEM_TYPE_INAPP);
                    for (String json : owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST)) {
                        // This Purchase is only used to read its sku and token, so no signature is
                        // given to it.
                        Purchase purchase = new Purchase(ITEM_TYPE_INAPP, json, "");
                        // Only purchases of the requested sku are consumed; other owned products
                        // stay owned.
                        if (sku.equals(purchase.getSku())) {
                            service.consumePurchase(activity.getPackageName(), purchase.getToken());
                        }
                    }
                    answer = buy(sku);
                }
                // After a retry this is the second answer's code. For example, ALREADY_OWNED then
                // OK ends in success with the second purchase's data.
                int response = answer.getInt(InAppBillingService.RESPONSE_CODE);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    listener.onIabPurchaseFinished(new IabResult(response, "Success"), new Purchase(ITEM_TYPE_INAPP,
                            answer.getString(InAppBillingService.INAPP_PURCHASE_DATA), answer.getString(InAppBillingService.INAPP_DATA_SIGNATURE)));
                } else if (response == InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED) {
                    // A service cancel is reported as the helper's own IABHELPER_USER_CANCELLED,
                    // not the service code, so callers test one value.
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                }
            }
        });
    }

    /**
     * Sends an empty developer payload, and logs the sku before each attempt.
     */
    private Bundle buy(String sku) {
        Log.i(TAG, "buy " + sku);
        return service.buy(activity.getPackageName(), sku, ITEM_TYPE_INAPP, "");
    }

    /**
     * Always false: no activity result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, consume(purchase));
            }
        });
    }

    /**
     * Consumes the purchases in list order within one posted Runnable. results.get(i) is the
     * outcome for purchases.get(i), and a failure does not stop the rest.
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<IabResult> results = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    /**
     * Shared by both consumeAsync forms. Without setup it returns the not-set-up result and never
     * calls the service. The message names the sku read from the purchase JSON, which is null when
     * that field is missing.
     */
    private IabResult consume(Purchase purchase) {
        if (service == null) {
            return notSetUp();
        }
        int response = service.consumePurchase(activity.getPackageName(), purchase.getToken());
        return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku()
                : "Error consuming sku " + purchase.getSku());
    }

    private static IabResult notSetUp() {
        return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }
}
