/*
 * Sends a PayPal receipt to the server together with the current character's area and role ids,
 * and hands the reply to the Retrofit callback the caller supplied.
 */
package com.caldaza.api;

import android.os.AsyncTask;

import com.caldaza.component.GameConfigManager;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

public class ProcessPaypalReceiptTask extends AsyncTask<Void, Void, Void> {

	private String receipt;
	/**
	 * Must be set through the constructor or setCallback before the task runs. Retrofit rejects a
	 * null callback in enqueue, and the catch below only prints that exception.
	 */
	private Callback<ResponseBody> callback;

	public ProcessPaypalReceiptTask(String receipt) {
		this.receipt = receipt;
	}

	public ProcessPaypalReceiptTask(String receipt, Callback<ResponseBody> callback) {
		this.receipt = receipt;
		this.callback = callback;
	}

	public void setCallback(Callback<ResponseBody> callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		try {
			String gameAreaId = GameConfigManager.getInstance().getCharacterInfo().getAreaId();
			String gameRoleId = GameConfigManager.getInstance().getCharacterInfo().getRoleId();
			Call<ResponseBody> call = RestfulApi.getInstance().processPaypalPayment(receipt, gameAreaId, gameRoleId);
			call.enqueue(callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
