/*
 * Static flags the payment screens share across the process.
 */
package com.ralravel.zalo.zalosdk.resource;

public class GlobalData {
	/** When the open channel screen stops polling its transaction, in ms; 0 when none is polled. */
	public static long transactionTimeOut;
	public static boolean isChooseAnotherChanelClicked;
}
