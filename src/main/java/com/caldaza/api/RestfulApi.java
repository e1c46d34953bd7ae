/*
 * Holds the single Retrofit client for the SDK's REST endpoints and exposes each endpoint as a
 * method that returns an unexecuted Call, which the task classes enqueue or execute. Every request
 * passes through three OkHttp interceptors in the order they were added. The first attaches device
 * and session headers, and the second attaches stored cookies. The third sees the response first
 * on the way back and saves any Set-Cookie headers to preferences. decode turns a Base64,
 * Blowfish-encrypted data field into plain text.
 */
package com.caldaza.api;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.caldaza.CaldaZaSDK;
import com.caldaza.component.GameConfigManager;
import com.caldaza.model.EncodedResponse;
import com.caldaza.model.LoginResponse;
import com.caldaza.model.ZaloResponse;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.EncryptionUtils;
import com.caldaza.utils.FunTrackingUtil;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Utils;

import java.io.IOException;
import java.util.HashSet;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

class RestfulApi {

	private static final String API_BASE_URL = "https://sdk-api.example";

	private PlfRestService restService;
	private static Retrofit retrofit;

	private static RestfulApi INSTANCE;

	/**
	 * Builds the instance on first use; later calls return the same client with the same
	 * interceptors.
	 */
	public static RestfulApi getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RestfulApi();
		}
		return INSTANCE;
	}

	/**
	 * Builds the OkHttp client with its interceptors, adds JSON conversion through Gson, and
	 * creates the service proxy that maps each PlfRestService method to an HTTP call.
	 */
	private RestfulApi() {
		OkHttpClient httpClient = getCommonClient();
		retrofit = new Retrofit.Builder()
				.baseUrl(API_BASE_URL)
				.addConverterFactory(GsonConverterFactory.create())
				.client(httpClient)
				.build();
		restService = retrofit.create(PlfRestService.class);
	}

	/**
	 * Each call builds a new client with its own interceptor instances; the constructor uses one
	 * of them.
	 */
	static OkHttpClient getCommonClient() {
		return new OkHttpClient.Builder()
				.addInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						// newBuilder starts from a copy of the outgoing request, so headers can be
						// added without changing the original.
						Request.Builder builder = chain.request().newBuilder();
						addMobHeaders(builder);
						return chain.proceed(builder.build());
					}
				})
				// Sends the stored cookies with every request
				.addInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						Context context = CaldaZaSDK.getApplicationContext();
						Request.Builder builder = chain.request().newBuilder();

						HashSet<String> cookieList = (HashSet<String>) Preference.getStringSet(context, "shared_pref_cookies", new HashSet<String>());
						for (String item : cookieList) {
							// Each stored cookie is sent as its own Cookie header.
							builder.addHeader("Cookie", item);
						}
						return chain.proceed(builder.build());
					}
				})
				// Stores the cookies set by the server
				.addInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						// Proceeds with the request as it arrives; by this point the two earlier
						// interceptors have already added the headers and cookies.
						Response response = chain.proceed(chain.request());

						// Each Set-Cookie header replaces the stored cookie of the same name, and
						// the other stored cookies stay.
						if (!response.headers("Set-Cookie").isEmpty()) {
							Context context = CaldaZaSDK.getApplicationContext();

							// Works on a copy of the stored set and saves that copy back at the
							// end.
							HashSet<String> cookies = new HashSet<>(Preference.getStringSet(context, "shared_pref_cookies", new HashSet<String>()));
							for (String header : response.headers("Set-Cookie")) {
								// The name keeps its trailing '=', so "sid=abc; Path=/" gives
								// "sid=" and removes a stored "sid=old" without touching "sidx=1".
								// A header with no '=' gives an empty name, which matches and
								// removes every stored cookie.
								String name = header.substring(0, header.indexOf('=') + 1);
								// Iterates over a snapshot because removing items from the set
								// being iterated would throw ConcurrentModificationException.
								for (String stored : new HashSet<>(cookies)) {
									if (stored.startsWith(name)) {
										cookies.remove(stored);
									}
								}
								// The whole header, attributes included, is stored and later sent
								// back unchanged as a Cookie header.
								cookies.add(header);
							}
							Preference.save(context, "shared_pref_cookies", cookies);
						}

						return response;
					}
				})
				.build();
	}

	/**
	 * The device and session headers of every call (optional ones only when set). Also read by
	 * MobApi for web pages; the advertising id lookup can block, so not on the main thread.
	 */
	static void addMobHeaders(Request.Builder builder) {
		Context context = CaldaZaSDK.getApplicationContext();
		GameConfigManager configManager = GameConfigManager.getInstance();

		// These eleven headers are added on every request, whatever their values.
		builder.addHeader("caldaza-device", Utils.stringNormalize(DeviceUtils.getDevice()));
		builder.addHeader("caldaza-os", Utils.stringNormalize(DeviceUtils.getOSInfo()));
		builder.addHeader("caldaza-resolution", Utils.stringNormalize(DeviceUtils.getResolution(context)));
		builder.addHeader("caldaza-sdk-version", Utils.stringNormalize(Utils.getSDKVersion(context)));
		builder.addHeader("caldaza-app-version", Utils.stringNormalize(Utils.getGameVersion(context)));
		builder.addHeader("caldaza-app-version-code", Utils.stringNormalize(Utils.getGameVersionCode(context)));
		builder.addHeader("caldaza-network", Utils.stringNormalize(Utils.getNetwork(context)));
		builder.addHeader("caldaza-orientation", Utils.stringNormalize(DeviceUtils.getScreenOrientation(context) + ""));
		builder.addHeader("caldaza-distributor", Utils.stringNormalize(Utils.getReferrer(context)));
		builder.addHeader("caldaza_lang", Utils.stringNormalize(DeviceUtils.getLanguage()));
		builder.addHeader("caldaza-advertising-id", Utils.stringNormalize(DeviceUtils.getAdvertisingID(context)));
		if (GameConfigManager.getInstance().getAppKey() != null) {
			builder.addHeader("caldaza-appkey", Utils.stringNormalize(GameConfigManager.getInstance().getAppKey()));
		}
		if (configManager.getAccessToken() != null) {
			builder.addHeader("caldaza-token", Utils.stringNormalize(configManager.getAccessToken()));
		}
		// getCharacterInfo() is used without a null check, so it must return an object whenever a
		// request is built.
		if (configManager.getCharacterInfo().getRoleId() != null) {
			builder.addHeader("caldaza-role-id", Utils.stringNormalize(configManager.getCharacterInfo().getRoleId()));
		}
		if (configManager.getCharacterInfo().getAreaId() != null) {
			builder.addHeader("caldaza-area-id", Utils.stringNormalize(configManager.getCharacterInfo().getAreaId()));
		}
		if (configManager.getCharacterInfo().getRoleName() != null) {
			builder.addHeader("caldaza-role-name", Utils.stringNormalize(configManager.getCharacterInfo().getRoleName()));
		}
		if (configManager.getCharacterInfo().getAreaName() != null) {
			builder.addHeader("caldaza-area-name", Utils.stringNormalize(configManager.getCharacterInfo().getAreaName()));
		}
		if (FunTrackingUtil.getInstance().getAppsflyerId(context) != null) {
			builder.addHeader("caldaza-appsflyer-id", Utils.stringNormalize(FunTrackingUtil.getInstance().getAppsflyerId(context)));
		}
	}

	/**
	 * The paths start with '/', so Retrofit resolves them from the root of the base URL's host.
	 */
	private interface PlfRestService {

		@FormUrlEncoded
		@POST("/plf/Oauthv3/saveEventClient.json")
		Call<ResponseBody> saveEventClient(@Field("data") String data);

		@GET("/plf/Oauthv2/getInfoBeforeAuthenv3.json")
		Call<EncodedResponse> getInfoBeforeAuthen(@Query("sign") String signedString);

		/**
		 * Sent as a POST whose only parameter is the sign query string, with an empty body.
		 */
		@POST("/plf/Oauthv2/getInfoAfterAuthenv3.json")
		Call<EncodedResponse> getInfoAfterAuthen(@Query("sign") String signedString);

		@FormUrlEncoded
		@POST("/plf/Oauthv2/saveFCM.json")
		Call<ResponseBody> saveGCM(
				@Field("regid") String regId);

		@FormUrlEncoded
		@POST("/plf/Oauthv2/saveCharacter.json")
		Call<ResponseBody> saveCharacter(
				@Field("roleid") String roleId,
				@Field("areaid") String areaId,
				@Field("rolename") String roleName,
				@Field("areaname") String areaName);

		@FormUrlEncoded
		@POST("/plf/payments/googleRetrieveReceipt.json")
		Call<ResponseBody> googleRetrieveReceipt(@Field("transaction_receipt") String transactionReceipt);

		@FormUrlEncoded
		@POST("/plf/payments/paypalRetrieveReceipt.json")
		Call<ResponseBody> paypalRetrieveReceipt(
				@Field("transaction_receipt") String transactionReceipt,
				@Field("game_area_id") String gameAreaId,
				@Field("game_role_id") String gameCharacterId);

		@FormUrlEncoded
		@POST("/plf/users/updateFromFacebookV2")
		Call<LoginResponse> upgradeToFacebook(@Field("token") String token, @Field("native") String nativeLogin);


		/**
		 * Also a POST that carries the OAuth code in the query string and sends no form fields.
		 */
		@POST("/plf/users/zaloAccessToken.json")
		Call<ZaloResponse> getVerifyLoginZalo(@Query("zl_oauthCode") String oauthCode);
	}

	/**
	 * Returns null when the text is not valid JSON or has no data key; for example "{}" gives
	 * null. A data value is Base64-decoded with Base64.DEFAULT, and the resulting bytes go to the
	 * Blowfish decryption helper.
	 */
	static String decode(String responseStr) {
		String decoded = null;
		try {
			JSONObject jsonObject = new JSONObject(responseStr);
			if (jsonObject.has("data")) {
				String encodedStr = jsonObject.getString("data");
				byte[] encryptedData = Base64.decode(encodedStr, Base64.DEFAULT);
				decoded = EncryptionUtils.decryptionDataBlowfish(encryptedData);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return decoded;
	}

	/**
	 * These wrappers only delegate and none of them starts a request, so callers must enqueue or
	 * execute the returned Call.
	 */
	public Call<ResponseBody> saveEventClient(String data) {
		return restService.saveEventClient(data);
	}

	public Call<EncodedResponse> getInfoBeforeAuthen(String signedString) {
		return restService.getInfoBeforeAuthen(signedString);
	}

	public Call<EncodedResponse> getInfoAfterAuthen(String signedString) {
		return restService.getInfoAfterAuthen(signedString);
	}

	public Call<ResponseBody> saveGCM(String regId) {
		Log.d("TAG", "sendToken/RegId to server VAO DAY");

		return restService.saveGCM(regId);
	}

	public Call<ResponseBody> saveCharacter(String roleId, String areaId, String roleName, String areaName) {
		return restService.saveCharacter(roleId, areaId, roleName, areaName);
	}

	public Call<ResponseBody> processGooglePayment(String receipt) {
		return restService.googleRetrieveReceipt(receipt);
	}

	public Call<ResponseBody> processPaypalPayment(String receipt, String gameAreaId, String gameCharacterId) {
		return restService.paypalRetrieveReceipt(receipt, gameAreaId, gameCharacterId);
	}

	public Call<LoginResponse> upgradeToFacebook(String token) {
		// The native form field is always sent as the string "true".
		return restService.upgradeToFacebook(token,"true");
	}

	public Call<ZaloResponse> getVerifyLoginZalo(String oauthCode) {
		return restService.getVerifyLoginZalo(oauthCode);
}

}
