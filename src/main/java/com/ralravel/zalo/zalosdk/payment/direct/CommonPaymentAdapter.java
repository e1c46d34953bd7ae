/*
 * Subclasses build and send one request in request(), which runs on the AsyncTask's worker thread,
 * and handle the answer in onResponse, which runs on the main thread. PaymentHttpRequest links the
 * two by keeping the adapter passed to execute. Most requests start from newRequest, so they share
 * the login and tracking fields.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.os.AsyncTask;

import com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

/**
 * One request to the payment server: request() runs on a worker thread and gives the answer's
 * text (null when the network fails), onResponse gets it on the main thread.
 */
public abstract class CommonPaymentAdapter {
	static final String HOST = "https://payment.example";

	protected abstract String request();

	protected abstract void onResponse(String body);

	/**
	 * A POST to the payment server, with the app and the Zalo login the payment is made for.
	 */
	protected static HttpClientRequest newRequest(String path) {
		HttpClientRequest r = new HttpClientRequest(HttpClientRequest.Type.POST, HOST + path);
		// Every request built here carries these shared fields, so callers only add their own
		// fields after this.
		r.addParams("app_id", String.valueOf(ZaloSDK.Instance.getAppID()));
		r.addParams("version", ZaloSDK.Instance.getVersion());
		r.addParams("frm", "sdk");
		r.addParams("code", ZaloSDK.Instance.getOAuthCode());
		r.addParams("zaloId", String.valueOf(ZaloSDK.Instance.getZaloId()));
		r.addParams("loginChannel", ZaloSDK.Instance.getLoginChannel());
		r.addParams("trackingAppUser", ZingAnalyticsManager.getInstance().getStorage().getAppUser());
		return r;
	}

	/**
	 * Only the first adapter passed to execute is used. The field is set in doInBackground and
	 * read in onPostExecute, which AsyncTask runs afterwards on the main thread.
	 */
	public static class PaymentHttpRequest extends AsyncTask<CommonPaymentAdapter, Void, String> {
		private CommonPaymentAdapter adapter;

		@Override
		protected String doInBackground(CommonPaymentAdapter... adapters) {
			adapter = adapters[0];
			return adapter.request();
		}

		@Override
		protected void onPostExecute(String body) {
			adapter.onResponse(body);
		}
	}
}
