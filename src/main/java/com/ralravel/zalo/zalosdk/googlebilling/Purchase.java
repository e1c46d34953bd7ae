/*
 * Parses one purchase record from the billing service's JSON and keeps the raw text and its
 * signature, so both can be passed on unchanged.
 */
package com.ralravel.zalo.zalosdk.googlebilling;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String developerPayload;
	private final String token;

	public Purchase(String itemType, String json, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = json;
		this.signature = signature;
		// Text that is not a JSON object throws JSONException; fields missing from the object
		// become empty strings through optString, not null.
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		developerPayload = o.optString("developerPayload");
		token = o.optString("purchaseToken");
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}
}
