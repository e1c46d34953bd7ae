/*
 * One line of a payment's items, written and read by ZaloPaymentInfo's JSON.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

public class ZaloPaymentItem {
	public String itemID;
	public String itemName;
	public long itemPrice;
	public int itemQuantity;

	public ZaloPaymentItem() {
	}
}
