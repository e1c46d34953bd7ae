/*
 * Callback for stored Google transactions that are checked again.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

/**
 * Hears once from each stored Google transaction that is verified again.
 */
public interface ZaloTransactionListener {
	void onComplete(ZaloPaymentWraper result);
}
