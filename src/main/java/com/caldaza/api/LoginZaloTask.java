/*
 * Exchanges a Zalo OAuth code for the server's login result and hands that result string to a
 * Listener. doInBackground enqueues the Retrofit call and returns at once, so the outcome arrives
 * only through the callbacks.
 */
package com.caldaza.api;

import android.os.AsyncTask;
import android.util.Log;

import com.caldaza.CaldaZaSDK;
import com.caldaza.model.ZaloResponse;

import retrofit2.Call;
import retrofit2.Callback;

public class LoginZaloTask extends AsyncTask<String, Void, Void> {

	private Listener callback;

	public LoginZaloTask( Listener callback) {
        Log.d("TAG", "Login Zalo task");
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... params) {
		CaldaZaSDK.getApplicationContext();
        // Callers must pass the code as the first argument to execute; with no arguments this
        // throws ArrayIndexOutOfBoundsException.
        String oauthCode = params[0];
		Call<ZaloResponse> call = RestfulApi.getInstance().getVerifyLoginZalo(oauthCode);

		call.enqueue(new Callback<ZaloResponse>() {

			@Override
			public void onResponse(retrofit2.Call<ZaloResponse> call, retrofit2.Response<ZaloResponse> response) {
                Log.d("TAG", "response zalo:" + response.body() );
                try {
					// Any 2xx status counts as success. If the body is then missing, getData
					// throws, and the catch below turns that into onFailure.
					if (response.isSuccessful()) {
                        String responseStr = response.body().getData();
						Log.d("TAG", "response zalo:" + responseStr );
                        if (callback != null) {
							// The data field is passed on as it is, without decoding.
							callback.onSuccess(responseStr);
						}

					} else {
						if (callback != null) {
							callback.onFailure(new Exception());
						}
					}
				} catch (Exception e) {
					if (callback != null) {
						Log.d("TAG", "response fail 1" );
						callback.onFailure(e);
					}
				}
			}

			@Override
			public void onFailure(retrofit2.Call<ZaloResponse> call, Throwable t) {
				if (callback != null) {
					Log.d("TAG", "response fail" );
					callback.onFailure(t);
				}
			}
		});

		return null;
	}

	public interface Listener {
		void onSuccess(String loginResult);

		void onFailure(Throwable e);
	}
}
