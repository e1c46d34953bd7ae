/*
 * Payment-method limits kept as one preselected PaymentMethodType and an allowed list; the
 * excluded list is worked out on demand from PaymentMethodType.all(), and toJSONString and
 * fromJSONString store both by name under the keys include and allowed.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.text.TextUtils;

import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService.PaymentMethodType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The method to preselect and the methods allowed; every other method is excluded.
 */
public class ZaloPaymentOption {
	private final PaymentMethodType include;
	private final List<PaymentMethodType> allowed;

	public ZaloPaymentOption(PaymentMethodType include, List<PaymentMethodType> allowed) {
		this.include = include;
		this.allowed = allowed;
	}

	public PaymentMethodType getIncludePaymentMethodType() {
		return include;
	}

	/**
	 * Built on each call from all() with every allowed method removed; for example, if all() lists
	 * four methods and two are allowed, the other two come back.
	 */
	public List<PaymentMethodType> getExcludePaymentMethodTypes() {
		List<PaymentMethodType> l = PaymentMethodType.all();
		l.removeAll(allowed);
		return l;
	}

	public String toJSONString() {
		List<String> names = new ArrayList<String>();
		for (PaymentMethodType m : allowed) {
			names.add(m.toString());
		}
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("include", include.toString());
		m.put("allowed", new JSONArray(names));
		return new JSONObject(m).toString();
	}

	/**
	 * Null for a null or empty text.
	 */
	public static ZaloPaymentOption fromJSONString(String json) throws JSONException {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		JSONObject o = new JSONObject(json);
		JSONArray a = o.getJSONArray("allowed");
		List<PaymentMethodType> allowed = new ArrayList<PaymentMethodType>();
		for (int i = 0; i < a.length(); i++) {
			// Names are read back with valueOf, so they must be the same names toJSONString wrote
			// through toString.
			allowed.add(PaymentMethodType.valueOf(a.getString(i)));
		}
		return new ZaloPaymentOption(PaymentMethodType.valueOf(o.getString("include")), allowed);
	}
}
