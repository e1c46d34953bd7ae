/*
 * Outcome of a payment step, carried in ZaloPaymentWraper.resultCode beside the transaction's
 * status.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

/**
 * Whether the step worked; the transaction's own state is its ZaloPaymentStatus, so a pending
 * transaction is SUCCESS with PROCESSING.
 */
public enum ZaloPaymentResultCode {
	ZAC_RESULTCODE_SUCCESS, ZAC_RESULTCODE_FAIL, ZAC_RESULTCODE_SMS_TIMEOUT
}
