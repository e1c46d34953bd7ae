/*
 * Fetches the signed post-login settings from the server and applies them to the SDK's shared
 * state, then reports the parsed user to a Listener. doInBackground only signs and enqueues the
 * Retrofit call and then returns, so all the work happens in the Retrofit callbacks. A 200 reply
 * with a body is decoded. When that reply flags a saved login, it updates notifications, the menu,
 * stored preferences and the user's timer. Every other outcome goes to onFailure.
 */
package com.caldaza.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.caldaza.CaldaZaSDK;
import com.caldaza.component.GameConfigManager;
import com.caldaza.model.EncodedResponse;
import com.caldaza.model.MobMenu;
import com.caldaza.model.TimerData;
import com.caldaza.model.UserInfo;
import com.caldaza.utils.EncryptionUtils;
import com.caldaza.utils.NotificationUtils;
import com.caldaza.utils.Preference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

public class GetInfoAfterAuthenTask extends AsyncTask<Void, Void, Void> {

	/**
	 * May be null; every report checks it first, so a task without a listener still applies the
	 * reply's settings and reports nothing.
	 */
	private Listener callback;

	public GetInfoAfterAuthenTask(Listener callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		String signedString = EncryptionUtils.getSignedString(CaldaZaSDK.getApplicationContext());

		Call<EncodedResponse> call = RestfulApi.getInstance().getInfoAfterAuthen(signedString);
		call.enqueue(new Callback<EncodedResponse>() {

			@Override
			public void onResponse(retrofit2.Call<EncodedResponse> call, retrofit2.Response<EncodedResponse> response) {
				try {
					Context context = CaldaZaSDK.getApplicationContext();
					UserInfo userInfo = null;
					Log.d("TAG", "code : " + response.code());
					// A null body counts as a failure even with code 200, and so does any other
					// status code; both cases get a bare Exception.
					if (response.code() == 200 && response.body() != null) {
						String responseStr = response.body().getDecodedData();

						Log.d("TAG", "game after : " + responseStr);

						try {
							JSONObject jsonObject = new JSONObject(responseStr);
							if (jsonObject.has("saveLogin")) {
								String saveLogin = jsonObject.getString("saveLogin");
								// Without saveLogin, or when it is anything other than the strings
								// "true" or "1" (for example "false" or "yes"), none of the steps
								// below run and onSuccess gets a null user.
								if (saveLogin.equals("true") || saveLogin.equals("1")) {
									if (jsonObject.has("userInfo")) {
										String userInfoStr = jsonObject.getString("userInfo");
										// Parsed before the enable_timer step further down, which
										// attaches timer data to this object.
										userInfo = UserInfo.parse(userInfoStr);
									}
									if (jsonObject.has("ntf")) {
										String notifications = jsonObject.getString("ntf");
										JSONArray jsonArray = new JSONArray(notifications);
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject ntf = jsonArray.getJSONObject(i);
											// Only entries with both keys and noti set to true
											// count. If ntf is present but no entry qualifies, the
											// unread flag keeps its previous value. A noti that is
											// not a boolean throws JSONException, which turns the
											// whole reply into a failure.
											if (ntf.has("id")
													&& ntf.has("noti")
													&& ntf.getBoolean("noti")) {

												NotificationUtils.addNtf(context, ntf.getInt("id"));
												GameConfigManager.getInstance().setHasUnreadNotifications(true);
											}
										}
									} else {
										GameConfigManager.getInstance().setHasUnreadNotifications(false);
									}

									// An absent key clears the stored value, here and in the two
									// preference steps below, so each reply replaces the previous
									// settings instead of merging with them.
									if (jsonObject.has("menu")) {
										String menu = jsonObject.getString("menu");
										MobMenu mobMenu = MobMenu.parse(menu);
										GameConfigManager.getInstance().setMobMenu(mobMenu);
									} else {
										GameConfigManager.getInstance().clearMobMenu();
									}

									if (jsonObject.has("enable_dashboard")) {
										Preference.save(context, "shared_pref_db_enabled", jsonObject.getBoolean("enable_dashboard"));
									} else {
										Preference.remove(context, "shared_pref_db_enabled");
									}

									if (jsonObject.has("show_ads")) {
										// Any non-zero number turns ads on: 0 gives false, while 1
										// or 2 give true.
										Preference.save(context, "shared_pref_show_ads", jsonObject.getInt("show_ads") == 0 ? false : true);
									} else {
										Preference.remove(context, "shared_pref_show_ads");
									}

									if (jsonObject.has("enable_timer")) {
										// optBoolean yields false for a missing or non-boolean
										// value, so the timer is only set on an explicit true,
										// and only on a user the reply carries.
										boolean enableTimer = jsonObject.optBoolean("enable_timer");
										if (enableTimer && userInfo != null) {
											userInfo.setTimerData(TimerData.parse(jsonObject.optJSONArray("timer")));
											userInfo.setEnableTimer(enableTimer);
										}
									}
								}
							}
						} catch (JSONException e) {
							// Any step applied before the exception stays applied, and the return
							// skips onSuccess.
							if (callback != null) {
								callback.onFailure(e);
							}
							return;
						}
						if (callback != null) {
							callback.onSuccess(userInfo);
						}

					} else {
						if (callback != null) {
							Log.d("TAG", "ERROR when " + response.code());
							callback.onFailure(new Exception());
						}
					}
				} catch (Exception e) {
					// This also catches exceptions thrown from inside onSuccess; in that case
					// onFailure runs after onSuccess.
					if (callback != null) {
						callback.onFailure(e);
					}

					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(retrofit2.Call<EncodedResponse> call, Throwable t) {
				if (callback != null) {
					callback.onFailure(t);
				}
			}
		});

		// Returns before the request finishes, so the result arrives only through the listener.
		return null;
	}

	public interface Listener {

		/**
		 * userInfo is null when the reply has no saved login or no userInfo entry.
		 */
		void onSuccess(UserInfo userInfo);

		void onFailure(Throwable e);
	}
}
