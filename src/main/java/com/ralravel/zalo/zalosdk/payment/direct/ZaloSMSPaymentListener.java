/*
 * Callback for polling stored SMS transactions, hearing each end result and the end of each run.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

/**
 * onComplete comes once for each stored SMS transaction that ends; onSMSTransactionTimeOut ends
 * every polling run.
 */
public interface ZaloSMSPaymentListener {
	void onComplete(ZaloPaymentWraper result);

	void onSMSTransactionTimeOut();
}
