/*
 * A transaction listener whose complete callback does nothing with the result.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

public class NullZaloTransactionListener implements ZaloTransactionListener {
	@Override
	public void onComplete(ZaloPaymentWraper result) {
	}
}
