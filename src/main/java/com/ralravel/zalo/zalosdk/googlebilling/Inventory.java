package com.ralravel.zalo.zalosdk.googlebilling;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned and not yet consumed, by product id.
 */
public class Inventory {
	/**
	 * Package-private so that IabHelper fills it directly; a sku with no entry gives null.
	 */
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
