/*
 * Carries an app's payment request: toJSONString and parse turn it into text and back, parse
 * filling absent strings with "" and absent numbers with 0, and verifyGooglePaymentInfo accepts a
 * request only when it is non-null and has a non-empty productID.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the app asks to be paid. Its JSON form uses the field names as keys, items as an array.
 * productID is the Google Play product the Google channel buys.
 */
public class ZaloPaymentInfo {
	public String appUser;
	public String appTranxID;
	public long appTime;
	public long amount;
	public List<ZaloPaymentItem> items;
	public String displayInfo = "";
	public String displayName;
	public long suggestAmount;
	public String productID;

	public ZaloPaymentInfo() {
	}

	public String toJSONString() throws JSONException {
		JSONObject o = new JSONObject();
		// JSONObject.put drops the key when the value is null, so a null appUser, displayName or
		// productID is absent from the text and parse reads it back as "".
		o.put("appUser", appUser).put("appTranxID", appTranxID).put("appTime", appTime).put("amount", amount)
				.put("displayInfo", displayInfo).put("displayName", displayName).put("suggestAmount", suggestAmount)
				.put("productID", productID);
		// Null items writes no key, so parse leaves items null; an empty list writes [] and parses
		// back to an empty list.
		if (items != null) {
			JSONArray a = new JSONArray();
			for (ZaloPaymentItem item : items) {
				a.put(new JSONObject().put("itemID", item.itemID).put("itemName", item.itemName)
						.put("itemPrice", item.itemPrice).put("itemQuantity", item.itemQuantity));
			}
			o.put("items", a);
		}
		return o.toString();
	}

	public static ZaloPaymentInfo parse(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		ZaloPaymentInfo info = new ZaloPaymentInfo();
		info.appUser = o.optString("appUser", "");
		info.appTranxID = o.optString("appTranxID", "");
		info.appTime = o.optLong("appTime");
		info.amount = o.optLong("amount");
		info.displayInfo = o.optString("displayInfo", "");
		info.displayName = o.optString("displayName", "");
		info.suggestAmount = o.optLong("suggestAmount");
		info.productID = o.optString("productID", "");
		JSONArray a = o.optJSONArray("items");
		if (a != null) {
			info.items = new ArrayList<ZaloPaymentItem>();
			for (int i = 0; i < a.length(); i++) {
				// getJSONObject throws JSONException when an element is not an object, which fails
				// the whole parse.
				JSONObject j = a.getJSONObject(i);
				ZaloPaymentItem item = new ZaloPaymentItem();
				item.itemID = j.optString("itemID", "");
				item.itemName = j.optString("itemName", "");
				item.itemPrice = j.optLong("itemPrice");
				item.itemQuantity = j.optInt("itemQuantity");
				info.items.add(item);
			}
		}
		return info;
	}

	public static boolean verifyGooglePaymentInfo(ZaloPaymentInfo info) {
		return info != null && !TextUtils.isEmpty(info.productID);
	}
}
