/*
 * Stand-in for the Play billing service that both in-app billing helpers talk to; not the real
 * service. It keeps the purchases made on this device. A purchase ends unpaid, as the user
 * cancelling it, unless a test's own call to setPaying(true) makes it pay.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class InAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static final InAppBillingService INSTANCE = new InAppBillingService();

    private static boolean paying;

    /** Owned purchases by token, as their JSON text. */
    private final Map<String, String> owned = new LinkedHashMap<>();

    private InAppBillingService() {
    }

    public static InAppBillingService getInstance() {
        return INSTANCE;
    }

    /** For tests only: whether a purchase is paid. */
    public static void setPaying(boolean paying) {
        InAppBillingService.paying = paying;
    }

    public int isBillingSupported(String packageName, String itemType) {
        // Always OK, whatever the package or item type, where Google Play answers
        // BILLING_UNAVAILABLE when billing cannot be used.
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Buys sku: unpaid, the answer is USER_CANCELED; paid, OK with the purchase and its signature.
     */
    public synchronized Bundle buy(String packageName, String sku, String itemType, String developerPayload) {
        Bundle bundle = new Bundle();
        for (String json : owned.values()) {
            if (json.contains("\"productId\":\"" + sku + "\"")) {
                bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
                return bundle;
            }
        }
        if (!paying) {
            bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
            return bundle;
        }
        try {
            String token = UUID.randomUUID().toString();
            String json = new JSONObject()
                    .put("orderId", "GPA." + token.substring(0, 8))
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload == null ? "" : developerPayload)
                    .put("purchaseToken", token)
                    .toString();
            owned.put(token, json);
            bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            bundle.putString(INAPP_PURCHASE_DATA, json);
            // Always an empty signature, where Google Play returns a Base64 RSA signature of the
            // purchase data.
            bundle.putString(INAPP_DATA_SIGNATURE, "");
        } catch (JSONException e) {
            bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
        }
        return bundle;
    }

    /** The purchases owned and not yet consumed. */
    public synchronized Bundle getPurchases(String packageName, String itemType) {
        // The item type is ignored and there is no continuation token, where Google Play lists
        // only the type asked for and pages long lists.
        ArrayList<String> data = new ArrayList<>(owned.values());
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return bundle;
    }

    public synchronized int consumePurchase(String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
