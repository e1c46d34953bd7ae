/*
 * Callback for a direct payment: either the cancel path or a completed result wrapper.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

/**
 * One pay() ends in exactly one of these calls.
 */
public interface ZaloPaymentListener {
	void onCancel();

	void onComplete(ZaloPaymentWraper result);
}
