/*
 * Runs through PaymentHttpRequest and asks for page 1 for the payment's user and amount. On
 * errorCode 0, the counts, paging, expiry and code list are stored under keys that end with the
 * current Zalo id. PaymentChannelActivity's redeem form reads that list to prefill the first code.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.Context;

import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import org.json.JSONObject;

/**
 * Fetches the first page of the user's gift codes into zacPref, then shows their number on the
 * gateway.
 */
public class GetGiftCodeTask extends CommonPaymentAdapter {
	private final PaymentGatewayActivity activity;
	private final ZaloPaymentInfo info;

	public GetGiftCodeTask(PaymentGatewayActivity activity, ZaloPaymentInfo info) {
		this.activity = activity;
		this.info = info;
	}

	@Override
	protected String request() {
		HttpClientRequest r = newRequest("/sdk/payment/giftcodes");
		r.addParams("appUser", info.appUser);
		r.addParams("amount", String.valueOf(info.amount));
		r.addParams("page", "1");
		return r.getText();
	}

	@Override
	protected void onResponse(String body) {
		try {
			JSONObject o = new JSONObject(body);
			// A missing errorCode counts as -1, so an answer without one is ignored like an error.
			// A null or unparsable body lands in the catch and is only logged.
			if (o.optInt("errorCode", -1) != 0) {
				return;
			}
			long uid = ZaloSDK.Instance.getZaloId();
			// commit writes synchronously, so the cache is in place before the gateway is told to
			// show the total.
			activity.getSharedPreferences("zacPref", Context.MODE_PRIVATE).edit()
					.putInt("TOTAL_CODE" + uid, o.optInt("total"))
					.putInt("MAX_PAGING" + uid, o.optInt("maxPaging"))
					.putInt("CURRENT_PAGE" + uid, o.optInt("currentPage"))
					.putLong("GIFTCODE_EXPIRED_TIME" + uid, o.optLong("expiredTime"))
					.putString("CACHE_CODE_LIST" + uid, String.valueOf(o.optJSONArray("codes"))).commit();
			// The gateway may close while the request runs, so a finishing one is not updated.
			if (!activity.isFinishing()) {
				activity.showGiftCodeTotal();
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}
}
