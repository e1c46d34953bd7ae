/*
 * Exposes two RestfulApi operations outside the package: the header set for a WebView, and
 * fire-and-forget event saving.
 */
package com.caldaza.api;

import android.util.Log;

import com.caldaza.utils.Constants;

import java.util.HashMap;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * What code outside this package may use of RestfulApi.
 */
public final class MobApi {

	private static final String TAG = "MobApi";

	private MobApi() {
	}

	/**
	 * RestfulApi's headers as a map, for WebView.loadUrl(url, headers). Not on the main thread.
	 */
	public static HashMap<String, String> getMobHeaders() {
		// The request is never sent; OkHttp needs a URL to build one, and it only serves to
		// collect the headers that addMobHeaders adds.
		Request.Builder builder = new Request.Builder().url("https://" + Constants.DOMAIN_NAME);
		RestfulApi.addMobHeaders(builder);
		Headers headers = builder.build().headers();
		HashMap<String, String> map = new HashMap<>();
		for (String name : headers.names()) {
			// Headers.get returns the last value of a name, so a repeated header keeps only its
			// last value here.
			map.put(name, headers.get(name));
		}
		return map;
	}

	/**
	 * Sends one event record (saveEventClient); the answer is only logged.
	 */
	public static void saveEventClient(String data) {
		// The callbacks only log, so a failed event is neither retried nor reported to the caller.
		RestfulApi.getInstance().saveEventClient(data).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				Log.d(TAG, "saveEventClient: " + response.code());
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Log.d(TAG, "saveEventClient failed: " + t);
			}
		});
	}
}
