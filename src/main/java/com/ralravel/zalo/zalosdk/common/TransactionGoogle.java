/*
 * Immutable record of one Google purchase, kept as a row of the google table until the server
 * confirms it: receipt and signature plus the ids stored beside them.
 */
package com.ralravel.zalo.zalosdk.common;

public class TransactionGoogle {
	private final String receipt;
	private final String sig;
	/**
	 * Primary key of the google table. Adding the same id again replaces the row, and
	 * deleteTransaction goes by this id.
	 */
	private final String zacTranxID;
	private final String developerPayload;

	public TransactionGoogle(String receipt, String sig, String zacTranxID, String developerPayload) {
		this.receipt = receipt;
		this.sig = sig;
		this.zacTranxID = zacTranxID;
		this.developerPayload = developerPayload;
	}

	public String getReceipt() {
		return receipt;
	}

	public String getSig() {
		return sig;
	}

	public String getZacTranxID() {
		return zacTranxID;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
