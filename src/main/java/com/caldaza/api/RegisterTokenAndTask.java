/*
 * Sends a push registration id to the server with a blocking call on the task's background thread
 * and discards the reply; network errors are only printed.
 */
package com.caldaza.api;

import android.os.AsyncTask;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class RegisterTokenAndTask extends AsyncTask<Void, Void, Void> {

	private String regId;

	public RegisterTokenAndTask(String regId) {
		this.regId = regId;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		try {
			Call<ResponseBody> call = RestfulApi.getInstance().saveGCM(regId);
			call.execute();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}
}
