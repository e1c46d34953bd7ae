/*
 * Holds at most one IabHelper: setupGoogleBilling creates it and starts its setup, and the other
 * calls forward to it. Before setup and after destroy every call does nothing, and
 * handleActivityResult returns false.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.content.Intent;

import com.ralravel.zalo.zalosdk.googlebilling.IabHelper;
import com.ralravel.zalo.zalosdk.googlebilling.Purchase;

/**
 * Google in-app billing for the payment channel. An empty key leaves the receipt's signature to
 * the payment server.
 */
public class GooglePaymentServices {
	/**
	 * A new setup replaces this helper without disposing it, so callers call destroy first.
	 */
	private IabHelper helper;

	public void setupGoogleBilling(Activity owner, String base64PublicKey, IabHelper.OnIabSetupFinishedListener listener) {
		helper = new IabHelper(owner, base64PublicKey);
		helper.startSetup(listener);
	}

	public void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
		if (helper != null) {
			helper.queryInventoryAsync(listener);
		}
	}

	public void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
		if (helper != null) {
			helper.consumeAsync(purchase, listener);
		}
	}

	public void launchPurchaseFlow(Activity owner, String sku, String itemType, int requestCode,
			IabHelper.OnIabPurchaseFinishedListener listener, String payload) {
		if (helper != null) {
			helper.launchPurchaseFlow(owner, sku, itemType, requestCode, listener, payload);
		}
	}

	public void destroy() {
		if (helper != null) {
			helper.dispose();
			helper = null;
		}
	}

	/**
	 * The billing service here gives no product prices.
	 */
	public String getPricesDev(String productID, String itemType) {
		return "";
	}

	/**
	 * Also false when no helper exists, which lets the activity fall back to its default result
	 * handling.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return helper != null && helper.handleActivityResult(requestCode, resultCode, data);
	}
}
