/*
 * One shared instance runs each execute as its own request. onLoading is called at once on the
 * calling thread, then the info request goes out through PaymentHttpRequest. On the main thread,
 * an answer with errorCode 0 is saved to zacPref before onSuccess is called, and anything else
 * goes to onError.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralravel.zalo.zalosdk.core.log.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the app's payment info (channels, promotions, their order, SMS phones, app name) into
 * the zacPref preferences that the gateway reads. A channel is enabled only with a promotion entry
 * that has a text, as the gateway needs.
 */
public class GetPaymentInfoTask {
	public interface GetPaymentInfoListener {
		void onSuccess();

		void onError(JSONObject errorObject);

		void onLoading();
	}

	/**
	 * Each name is read as a flag from the answer and written under the same name as a preference
	 * key.
	 */
	private static final String[] CHANNELS = { "zingcardChannel", "telcoChannel", "atmChannel", "redeemcodeChannel",
			"smsChannel", "zingwalletChannel", "googlewalletChannel", "creditcardChannel" };

	private static final GetPaymentInfoTask instance = new GetPaymentInfoTask();

	public static GetPaymentInfoTask getInstance() {
		return instance;
	}

	public void execute(final Context context, final GetPaymentInfoListener listener) {
		if (listener != null) {
			listener.onLoading();
		}
		new CommonPaymentAdapter.PaymentHttpRequest().execute(new CommonPaymentAdapter() {
			@Override
			protected String request() {
				return newRequest("/sdk/payment/info").getText();
			}

			@Override
			protected void onResponse(String body) {
				// o stays null when the body is null or unparsable, so onError may get null. With
				// a nonzero or missing errorCode, onError gets the server's object.
				JSONObject o = null;
				try {
					o = new JSONObject(body);
					if (o.optInt("errorCode", -1) == 0) {
						save(context, o);
						if (listener != null) {
							listener.onSuccess();
						}
						return;
					}
				} catch (Exception e) {
					Log.e(e);
				}
				if (listener != null) {
					listener.onError(o);
				}
			}
		});
	}

	/**
	 * Example: telcoChannel true in the answer, but with no telcoChannel entry holding a text in
	 * promotion, stores false. A missing promotion or array is stored as {} or [], so readers
	 * always get valid JSON.
	 */
	private static void save(Context context, JSONObject o) {
		JSONObject promotion = o.optJSONObject("promotion");
		JSONArray order = o.optJSONArray("paymentChannel");
		JSONArray phones = o.optJSONArray("smsServicePhones");
		SharedPreferences.Editor e = context.getSharedPreferences("zacPref", Context.MODE_PRIVATE).edit();
		for (String channel : CHANNELS) {
			JSONObject p = promotion == null ? null : promotion.optJSONObject(channel);
			e.putBoolean(channel, o.optBoolean(channel) && p != null && p.has("text"));
		}
		e.putString("promotion", promotion == null ? "{}" : promotion.toString());
		e.putString("paymentChannel", order == null ? "[]" : order.toString());
		e.putString("smsServicePhones", phones == null ? "[]" : phones.toString());
		e.putString("appName", o.optString("appName", ""));
		e.putBoolean("isUsePayment", true);
		e.commit();
	}
}
