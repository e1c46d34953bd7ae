/*
 * Wraps a purchase's type, signature and original JSON into one JSON string and enqueues
 * processGooglePayment with the caller's Retrofit callback.
 */
package com.caldaza.api;

import android.os.AsyncTask;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Callback;

/**
 * Sends a Google Play purchase as one receipt, JSON text {"item_type", "signature",
 * "original_json"}; the server's answer goes to the callback.
 */
public class ProcessIABReceiptTask extends AsyncTask<Void, Void, Void> {

	private String itemType;
	private String signature;
	private String originalJson;
	private Callback<ResponseBody> callback;

	public ProcessIABReceiptTask(String itemType, String signature, String originalJson, Callback<ResponseBody> callback) {
		this.itemType = itemType;
		this.signature = signature;
		this.originalJson = originalJson;
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		try {
			JSONObject receipt = new JSONObject();
			receipt.put("item_type", itemType);
			receipt.put("signature", signature);
			receipt.put("original_json", originalJson);
			// enqueue returns at once; the callback gets the answer or the failure later, from
			// Retrofit.
			RestfulApi.getInstance().processGooglePayment(receipt.toString()).enqueue(callback);
		} catch (Exception e) {
			// If building or enqueueing throws, only the stack trace is printed and the callback
			// is never called.
			e.printStackTrace();
		}
		return null;
	}
}
