/*
 * Result of one payment, handed to the listeners' onComplete; every field is final and set once by
 * the constructor, in the order the parameters are given.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

public class ZaloPaymentWraper {
	public final ZaloPaymentResultCode resultCode;
	public final ZaloPaymentStatus status;
	public final long amount;
	public final String appTranxID;
	public final int channel;
	public final String message;
	public final String zacTranxID;

	public ZaloPaymentWraper(ZaloPaymentResultCode resultCode, ZaloPaymentStatus status, long amount, String appTranxID,
			int channel, String message, String zacTranxID) {
		this.resultCode = resultCode;
		this.status = status;
		this.amount = amount;
		this.appTranxID = appTranxID;
		this.channel = channel;
		this.message = message;
		this.zacTranxID = zacTranxID;
	}
}
