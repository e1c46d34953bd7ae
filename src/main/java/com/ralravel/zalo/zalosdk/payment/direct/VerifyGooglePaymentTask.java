/*
 * Created by PaymentChannelActivity once after a completed purchase with retry false, and once per
 * stored row on its retry screen with retry true. Both run through PaymentHttpRequest. request
 * posts the receipt, signature, transaction id and payload from the worker thread. onResponse
 * sorts the answer into success, failure or pending, deletes the row on a verdict and picks the
 * listener.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import com.ralravel.zalo.zalosdk.common.TransactionGoogleDataSource;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;

import org.json.JSONObject;

/**
 * Has the payment server verify a Google purchase. A verdict removes the stored transaction; with
 * none (network failure, status 0) it stays stored for the next retry. A retry reports to the
 * transaction listener, the purchase itself to the payment listener.
 */
public class VerifyGooglePaymentTask extends CommonPaymentAdapter {
	private final String receipt;
	private final String sig;
	private final String zacTranxID;
	private final String developerPayload;
	/**
	 * The same store the transaction was added to or read from; rows are deleted by zacTranxID.
	 */
	private final TransactionGoogleDataSource dataSource;
	private final boolean retry;

	public VerifyGooglePaymentTask(String receipt, String sig, String zacTranxID, String developerPayload,
			TransactionGoogleDataSource dataSource, boolean retry) {
		this.receipt = receipt;
		this.sig = sig;
		this.zacTranxID = zacTranxID;
		this.developerPayload = developerPayload;
		this.dataSource = dataSource;
		this.retry = retry;
	}

	@Override
	protected String request() {
		HttpClientRequest r = newRequest("/sdk/payment/google/verify");
		r.addParams("receipt", receipt);
		r.addParams("signature", sig);
		r.addParams("zacTranxID", zacTranxID);
		r.addParams("developerPayload", developerPayload);
		return r.getText();
	}

	@Override
	protected void onResponse(String body) {
		ZaloPaymentWraper result;
		try {
			JSONObject o = new JSONObject(body);
			int status = o.optInt("status");
			String appTranxID = o.optString("appTranxID", null);
			// Example: errorCode 0 with status 1 is a success. errorCode 0 with status -2, or any
			// nonzero or missing errorCode, is a failure. errorCode 0 with status 0 is pending and
			// keeps the row.
			if (o.optInt("errorCode", -1) == 0 && status == 1) {
				dataSource.deleteTransaction(zacTranxID);
				result = new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS, ZaloPaymentStatus.ZAC_TRANXSTATUS_SUCCESS,
						o.optLong("amount"), appTranxID, 220, o.optString("message", null), zacTranxID);
			} else if (o.optInt("errorCode", -1) != 0 || status < 0) {
				dataSource.deleteTransaction(zacTranxID);
				result = new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL, ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL,
						0, appTranxID, 220, o.optString("message", null), zacTranxID);
			} else {
				result = pending();
			}
		} catch (Exception e) {
			Log.e(e);
			result = pending();
		}
		// Null only for a pending retry, so nothing is reported and the row waits for the next
		// retry screen.
		if (result == null) {
			return;
		}
		if (retry) {
			ZaloPaymentService.Instance.getTransactionListener().onComplete(result);
		} else {
			ZaloPaymentService.Instance.getPaymentListner().onComplete(result);
		}
	}

	/**
	 * On a first attempt, pending is still reported, as processing with the success result code,
	 * so the payment listener always hears once.
	 */
	private ZaloPaymentWraper pending() {
		return retry ? null : new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS,
				ZaloPaymentStatus.ZAC_TRANXSTATUS_PROCESSING, 0, null, 220, null, zacTranxID);
	}
}
