/*
 * Runs one form POST. doInBackground builds the body from the params, executes it synchronously on
 * the shared client, and keeps either the body text or the error. onPostExecute then passes
 * exactly one of them to the callback.
 */
package com.caldaza.api;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a web form with RestfulApi's headers and cookies and hands the answer's text (a page) to
 * the callback on the main thread; a non-2xx answer is a failure.
 */
public class PostTask extends AsyncTask<Void, Void, String> {

	/**
	 * Shared by all PostTasks and created on first use under the class lock.
	 */
	private static OkHttpClient client;

	private String url;
	private Map<String, String> params;
	private Callback callback;
	/**
	 * Written in the background and read in onPostExecute; AsyncTask makes the write visible
	 * there.
	 */
	private Throwable error;

	public PostTask(String url, Map<String, String> params, Callback callback) {
		this.url = url;
		this.params = params;
		this.callback = callback;
	}

	private static synchronized OkHttpClient getClient() {
		if (client == null) {
			client = RestfulApi.getCommonClient();
		}
		return client;
	}

	@Override
	protected String doInBackground(Void... voids) {
		try {
			FormBody.Builder form = new FormBody.Builder();
			// A null params map throws here and ends as onFailure.
			for (Map.Entry<String, String> param : params.entrySet()) {
				form.add(param.getKey(), param.getValue());
			}
			Request request = new Request.Builder().url(url).post(form.build()).build();
			Response response = getClient().newCall(request).execute();
			try {
				if (!response.isSuccessful()) {
					throw new IOException("POST " + url + ": " + response.code());
				}
				return response.body().string();
			} finally {
				// Closing releases the connection whether the body was read or the status code
				// failed.
				response.close();
			}
		} catch (Exception e) {
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (callback == null) {
			return;
		}
		if (error != null) {
			callback.onFailure(error);
		} else {
			callback.onSuccess(result);
		}
	}

	public interface Callback {

		void onSuccess(String result);

		void onFailure(Throwable e);
	}
}
