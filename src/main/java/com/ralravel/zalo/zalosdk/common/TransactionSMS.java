/*
 * A mutable row of the sms table. from is stored in the src column.
 */
package com.ralravel.zalo.zalosdk.common;

public class TransactionSMS {
	public String appTranxID;
	public String zacTranxID;
	public String from;
	public String statusUrl;
	public long expiredTime;
	public int status;
	public long amount;

	/**
	 * status and amount are not set here and stay 0 until a status check fills them in.
	 */
	public TransactionSMS(String appTranxID, String zacTranxID, String from, String statusUrl, long expiredTime) {
		this.appTranxID = appTranxID;
		this.zacTranxID = zacTranxID;
		this.from = from;
		this.statusUrl = statusUrl;
		this.expiredTime = expiredTime;
	}
}
