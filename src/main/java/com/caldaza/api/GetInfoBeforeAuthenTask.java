/*
 * Runs one pre-login request. doInBackground signs the app, enqueues the call and returns at once.
 * The Retrofit callback then parses the decoded body and reports to the Listener.
 */
package com.caldaza.api;

import android.os.AsyncTask;

import com.caldaza.CaldaZaSDK;
import com.caldaza.model.EncodedResponse;
import com.caldaza.model.Game;
import com.caldaza.utils.EncryptionUtils;
import com.google.gson.Gson;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the game's settings served before login ({"game": {...}, "noti_mode": bool}) and hands
 * them to the listener; the game is null when the answer has none. A cancelled task calls nothing.
 */
public class GetInfoBeforeAuthenTask extends AsyncTask<Void, Void, Void> {

	private Listener callback;

	public GetInfoBeforeAuthenTask(Listener callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		String signedString = EncryptionUtils.getSignedString(CaldaZaSDK.getApplicationContext());
		// enqueue does not block, so the task finishes and onPostExecute runs before the answer
		// arrives; the result comes only through the Listener.
		RestfulApi.getInstance().getInfoBeforeAuthen(signedString).enqueue(new Callback<EncodedResponse>() {

			@Override
			public void onResponse(Call<EncodedResponse> call, Response<EncodedResponse> response) {
				// Cancelling the task after enqueue does not stop the call; this check only drops
				// its answer.
				if (isCancelled() || callback == null) {
					return;
				}
				Game game;
				boolean isShowNotiMode;
				try {
					// Any code other than 200, even another 2xx, goes to onFailure.
					if (response.code() != 200 || response.body() == null) {
						throw new Exception("getInfoBeforeAuthen: " + response.code());
					}
					JSONObject jsonObject = new JSONObject(response.body().getDecodedData());
					game = jsonObject.has("game") ? new Gson().fromJson(jsonObject.getString("game"), Game.class) : null;
					// A missing or non-boolean noti_mode reads as false.
					isShowNotiMode = jsonObject.optBoolean("noti_mode");
				} catch (Exception e) {
					callback.onFailure(e);
					return;
				}
				// Called outside the try, so an exception thrown by onSuccess is not reported as
				// onFailure.
				callback.onSuccess(game, isShowNotiMode);
			}

			@Override
			public void onFailure(Call<EncodedResponse> call, Throwable t) {
				if (!isCancelled() && callback != null) {
					callback.onFailure(t);
				}
			}
		});
		return null;
	}

	public interface Listener {

		void onSuccess(Game game, boolean isShowNotiMode);

		void onFailure(Throwable t);
	}
}
