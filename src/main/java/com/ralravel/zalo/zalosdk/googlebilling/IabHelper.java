/*
 * Wraps InAppBillingService: startSetup gets the service and keeps it only if in-app billing is
 * supported, and the query, consume and purchase calls then use it and report to their listeners
 * before they return. Results carry 0 on success, the service's own code on its failures, or a
 * negative IABHELPER code for a cancel or an unreadable reply. While service is null (no
 * successful setup, or after dispose), consumeAsync and launchPurchaseFlow throw
 * NullPointerException, and queryInventoryAsync reports IABHELPER_BAD_RESPONSE.
 */
package com.ralravel.zalo.zalosdk.googlebilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.ralravel.zalo.zalosdk.core.log.Log;

import java.util.List;

/**
 * In-app billing over the Play billing service. The service answers a purchase at once, so no
 * activity is started and handleActivityResult has nothing to take. The receipt's signature is
 * left to the payment server to check.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private final String packageName;
	private InAppBillingService service;

	/**
	 * base64PublicKey is not stored; only the package name is kept for the service calls.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		packageName = context.getPackageName();
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		service = InAppBillingService.getInstance();
		int response = service.isBillingSupported(packageName, ITEM_TYPE_INAPP);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			// Cleared on failure, so later calls behave as if setup never ran.
			service = null;
		}
		if (listener != null) {
			listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing unavailable."));
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		try {
			Bundle owned = service.getPurchases(packageName, ITEM_TYPE_INAPP);
			List<String> data = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
			List<String> signatures = owned.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
			// The two lists are read in step, so data entry i pairs with signature i. A missing
			// list or a bad entry throws, and the query then reports IABHELPER_BAD_RESPONSE along
			// with the purchases parsed before it.
			for (int i = 0; i < data.size(); i++) {
				Purchase p = new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i));
				// Keyed by product id, so when two owned purchases share a sku only the last one
				// is kept.
				inv.purchases.put(p.getSku(), p);
			}
		} catch (Exception e) {
			Log.e(e);
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory.");
		}
		if (listener != null) {
			listener.onQueryInventoryFinished(result, inv);
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		int response = service.consumePurchase(packageName, purchase.getToken());
		if (listener != null) {
			listener.onConsumeFinished(purchase, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku "
					+ purchase.getSku() : "Error consuming sku " + purchase.getSku()));
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		Bundle answer = service.buy(packageName, sku, itemType, extraData);
		int response = answer.getInt(InAppBillingService.RESPONSE_CODE);
		IabResult result;
		Purchase purchase = null;
		// A user cancel is remapped to IABHELPER_USER_CANCELLED, whatever code the service used
		// for it.
		if (response == InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Unable to buy item, error response: " + response);
		} else {
			try {
				purchase = new Purchase(itemType, answer.getString(InAppBillingService.INAPP_PURCHASE_DATA),
						answer.getString(InAppBillingService.INAPP_DATA_SIGNATURE));
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} catch (Exception e) {
				Log.e(e);
				// purchase stays null here, so the listener gets a failure and no purchase.
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
	}

	/**
	 * Always false, because purchases finish inside launchPurchaseFlow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		service = null;
	}
}
