/*
 * A payment listener whose cancel and complete callbacks both do nothing.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

public class NullZaloPaymentListener implements ZaloPaymentListener {
	@Override
	public void onCancel() {
	}

	@Override
	public void onComplete(ZaloPaymentWraper result) {
	}
}
