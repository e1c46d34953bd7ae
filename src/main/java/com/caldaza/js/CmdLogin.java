/*
 * Runs the app's login commands for guest, Facebook, Google and Zalo sign-in, plus the step that
 * completes a login. Each command method gets the current activity, the web fragment and a data
 * string. The provider methods show a loading indicator and log a tracking event. They then get a
 * token from the provider SDK and post it to the server through the fragment's mob-header post. On
 * success they record a one-time registration event, guarded by a preference flag. mobLoginSuccess
 * reads the server's login payload, stores the token and sends a local "login" broadcast. Failures
 * go through handleException, which sends the same broadcast with status false.
 */
package com.caldaza.js;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.caldaza.CaldaZaSDK;
import com.caldaza.R;
import com.caldaza.api.LoginZaloTask;
import com.caldaza.api.PostTask;
import com.caldaza.component.EventClientManager;
import com.caldaza.component.FacebookManager;
import com.caldaza.component.GameConfigManager;
import com.caldaza.component.GoogleAuthManager;
import com.caldaza.gui.CaldaZaWebFragment;
import com.caldaza.model.MobAccessToken;
import com.caldaza.utils.Constants;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.FunTrackingUtil;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Res;
import com.caldaza.utils.Utils;
import com.ralravel.zalo.zalosdk.oauth.LoginVia;
import com.ralravel.zalo.zalosdk.oauth.OAuthCompleteListener;
import com.ralravel.zalo.zalosdk.oauth.OauthResponse;
import com.ralravel.zalo.zalosdk.oauth.ValidateOAuthCodeCallback;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds no instance state, so every command runs only on the arguments it is given; one shared
 * instance is handed out by getInstance.
 */
final class CmdLogin {
    private static CmdLogin INSTANCE;
    private static final String TAG = "CmdLogin";

    private CmdLogin() {
    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static CmdLogin getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CmdLogin();
        }
        return INSTANCE;
    }

    /**
     * The data string must be JSON with a "User" entry, whose value is parsed again as its own
     * JSON object. For example, with data
     * {"User":"{\"is_register\":1,\"register_name\":\"facebook\"}"}, trackRegisterSuccess is
     * called with "facebook". A missing is_register stays -1, so it counts as a plain login, as
     * does 0. The token comes from parsing the whole data string with MobAccessToken, not the
     * inner User object.
     */
    void mobLoginSuccess(final Activity activity, CaldaZaWebFragment webFragment, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String userJson = jsonObject.getString("User");
            jsonObject = new JSONObject(userJson);
            int isRegister = -1;
            if (jsonObject.has("is_register")) {
                isRegister = jsonObject.getInt("is_register");
            }
            String registerName = "";
            if (jsonObject.has("register_name")) {
                registerName = jsonObject.getString("register_name");
            }
            Log.i(TAG, "mobLoginSuccess :" + isRegister + " , " + registerName);
            if (isRegister == 1) {
                FunTrackingUtil.getInstance().trackRegisterSuccess(activity, registerName);
            }
            else{
                FunTrackingUtil.getInstance().trackLoginSuccessFromWeb(activity, registerName);
            }
            Utils.hideLoading();
            //login success
            MobAccessToken mobAccessToken = MobAccessToken.parse(data);
            // The same token goes to both the game config and the event client, so later requests
            // and events carry it.
            GameConfigManager.getInstance().setAccessToken(mobAccessToken.getToken());
            EventClientManager.getInstance(activity).setCaldazaToken(mobAccessToken.getToken());

            // The success broadcast has no "status" extra; the failure broadcast in
            // handleException sets status false on the same action and category.
            Intent intent = new Intent("com.caldaza.broadcast");
            intent.putExtra("category", "login");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            handleException(activity, Res.string(activity, R.string.something_went_wrong));
        }
    }

    /**
     * Guest login identifies the player by device ID alone; the server reply itself is not read.
     */
    void mobLoginGuest(final Activity activity, final CaldaZaWebFragment webFragment, String data) {
        Log.i(TAG, "mobLoginGuest");

        try {
            HashMap<String, Object> para = new HashMap<String, Object>();
            para.put("TYPE_LOGIN", "Login PlayNow");
            FunTrackingUtil.getInstance().trackLoginClick(activity, "ft_login_clicked", para);

            Utils.showLoading(activity, Res.string(activity, R.string.logging_in));
            String deviceId = DeviceUtils.getUniqueDeviceID(activity);
            // The key is a SHA checksum of the device ID with a fixed suffix appended, so the
            // server can recompute it from mac_address.
            String key = Utils.getSHACheckSum(deviceId + "abc");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("mac_address", deviceId);
            params.put("key", key);

            webFragment.postUrlWithMobHeaders(Constants.URL_RECEIVE_MAC_ADDRESS, params, new PostTask.Callback() {
                @Override
                public void onSuccess(String result) {
                    Utils.hideLoading();
                    //nothing more to do
                    if (Preference.getInt(activity, "register_play_now", 0) == 0) {
                        FunTrackingUtil.getInstance().trackRegisterSuccess(activity, "play_now");
                        Preference.save(activity, "register_play_now", 1);
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    e.printStackTrace();
                    // A network failure toasts and broadcasts failure the same way as an exception
                    // thrown while building the request.
                    handleException(activity, Res.string(activity, R.string.something_went_wrong));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            handleException(activity, Res.string(activity, R.string.something_went_wrong));
        }
    }

    /**
     * Chain: Facebook SDK login, then the Facebook access token is posted to the server, then the
     * one-time registration is tracked. The data argument is only logged.
     */
    void mobLoginFacebook(final Activity activity, final CaldaZaWebFragment webFragment, String data) {
        Log.i(TAG, "mobLoginStartFb:" + data);
        Utils.showLoading(activity, "", Res.string(activity, R.string.connecting_facebook), false);

        HashMap<String, Object> para = new HashMap<String, Object>();
        para.put("TYPE_LOGIN", "Login FB");
        FunTrackingUtil.getInstance().trackLoginClick(activity, "ft_login_clicked", para);

        FacebookManager.getInstance().login(activity, new FacebookManager.LoginCallback() {
            @Override
            public void onSuccess(AccessToken accessToken, Set<String> grantedPermissions, Set<String> declinedPermissions) {
                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("access_token", accessToken.getToken());

                    webFragment.postUrlWithMobHeaders(Constants.URL_RECEIVE_ACCESS_TOKEN, params, new PostTask.Callback() {
                        @Override
                        public void onSuccess(String result) {
                            Utils.hideLoading();
                            if (Preference.getInt(activity, "register_facebook", 0) == 0) {
                                FunTrackingUtil.getInstance().trackRegisterSuccess(activity, "facebook");
                                Preference.save(activity, "register_facebook", 1);
                            }
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            handleException(activity, Res.string(activity, R.string.something_went_wrong));
                        }
                    });
                } catch (Exception e) {
                    handleException(activity, Res.string(activity, R.string.something_went_wrong));
                    Utils.hideLoading();
                }
            }

            @Override
            public void onCancel() {
                Utils.hideLoading();
            }

            @Override
            public void onError(Throwable e) {
                Utils.hideLoading();
                handleException(activity, Res.string(activity, R.string.something_went_wrong));
            }
        });
    }

    /**
     * Links a Facebook account to the current user. The token is posted under "token" with no
     * result callback, so no success tracking or failure handling follows the post.
     */
    void mobUpgradeFacebook(final Activity activity, final CaldaZaWebFragment webFragment, String data) {
        Log.i(TAG, "mobFacebookForUpdate:" + data);

        Utils.showLoading(activity, Res.string(activity, R.string.connecting_facebook));
        FacebookManager.getInstance().login(activity, new FacebookManager.LoginCallback() {
            @Override
            public void onSuccess(AccessToken accessToken, Set<String> grantedPermissions, Set<String> declinedPermissions) {
                // Loading is hidden as soon as Facebook returns, before the server post is made.
                Utils.hideLoading();
                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("token", accessToken.getToken());
                    webFragment.postUrlWithMobHeaders(Constants.URL_UPDATE_FROM_FACEBOOK, params);
                } catch (Exception e) {
                    handleException(activity, Res.string(activity, R.string.something_went_wrong));
                }
            }

            @Override
            public void onCancel() {
                Utils.hideLoading();
            }

            @Override
            public void onError(Throwable e) {
                handleException(activity, Res.string(activity, R.string.something_went_wrong));
            }
        });


    }

    /**
     * The two guards return before loading is shown. When offline, a connection_lost toast and a
     * failure broadcast are sent. When Play Services are unavailable, the call only logs and
     * returns with no broadcast.
     */
    void mobLoginGooglePlay(final Activity activity, final CaldaZaWebFragment webFragment, String data) {
        Log.i(TAG, "mobLoginGooglePlay");

        if (!Utils.isOnline(activity)) {
            handleException(activity, Res.string(activity, R.string.connection_lost));
            return;
        }

        if (!GoogleAuthManager.getInstance().isGoogleServiceAvailable(activity)) {
            Log.d(TAG, "Google Play Service is out of date. Request update...");
            return;
        }

        // The final true argument here differs from the false used in the Facebook and Zalo flows.
        Utils.showLoading(activity, "", Res.string(activity, R.string.connecting_google_play), true);

        HashMap<String, Object> para = new HashMap<String, Object>();
        para.put("TYPE_LOGIN", "Login GG");
        FunTrackingUtil.getInstance().trackLoginClick(activity, "ft_login_clicked", para);

        GoogleAuthManager.getInstance().login(activity, new GoogleAuthManager.GooglePlusResultCallback() {
            @Override
            public void onLoginSuccess(GoogleSignInAccount account, String googleToken) {
                Log.d(TAG, "Google Token received");
                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The server receives the Google ID token under "id_token".
                    params.put("id_token", googleToken);
                    webFragment.postUrlWithMobHeaders(Constants.URL_LOGIN_GOOGLE_ACCOUNT, params, new PostTask.Callback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d(TAG, "Google Login Success");
                            Utils.hideLoading();
                            // The flag is kept per provider, so a player can be tracked once each
                            // for guest, Facebook and Google registration.
                            if (Preference.getInt(activity, "register_google_signin", 0) == 0) {
                                FunTrackingUtil.getInstance().trackRegisterSuccess(activity, "google");
                                Preference.save(activity, "register_google_signin", 1);
                            }
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            Log.wtf("onFailure", e.getLocalizedMessage());
                            handleException(activity, Res.string(activity, R.string.something_went_wrong));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    handleException(activity, Res.string(activity, R.string.something_went_wrong));
                    e.printStackTrace();
                    Utils.hideLoading();
                }
                // This log line runs whether or not the post threw.
                Log.wtf("mobLoginGooglePlay", "onLoginSuccess");
            }

            @Override
            public void onLoginError(String errorMsg) {
                // A null or empty message skips handleException, so only the loading indicator is
                // cleared and no failure broadcast is sent.
                Log.e(TAG, "Sign in google error");
                if (!TextUtils.isEmpty(errorMsg))
                    handleException(activity, errorMsg);
                Utils.hideLoading();
            }
        });
    }

    // Logs the response in 4000-character chunks so long responses are not truncated
    private void getFullResponse(String response) {
        try {
            // For example, a 9000-character response gives chunkCount 2. Chunk 0 is 0 to 4000 and
            // chunk 1 is 4000 to 8000. For chunk 2, max is 12000, which is at least 9000, so the
            // rest from 8000 is logged.
            if (response.length() > 4000) {
                Log.wtf("onResponse", "sb.length = " + response.length());
                int chunkCount = response.length() / 4000;     // integer division
                for (int i = 0; i <= chunkCount; i++) {
                    int max = 4000 * (i + 1);
                    if (max >= response.length()) {
                        Log.wtf("onResponse", "chunk " + i + " of " + chunkCount + ":" + response.substring(4000 * i));
                    } else {
                        Log.wtf("onResponse", "chunk " + i + " of " + chunkCount + ":" + response.substring(4000 * i, max));
                    }
                }
            } else {
                Log.wtf(TAG, response.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void mobLoginGoogleAccount(final Activity activity, final CaldaZaWebFragment webFragment, String data) {
        Log.i(TAG, "mobLoginGoogleAccount");
    }

    /**
     * Shared failure path. It hides loading, then posts the toast through runOnUiThread so it is
     * shown on the UI thread whichever thread calls this. Last, it broadcasts status false with
     * the message so login listeners can react.
     */
    private void handleException(final Activity activity, final String message) {
        Utils.hideLoading();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
        // You use local broadcast to get LocalBroadcastManager and use it to send broadcasts within your app.
        Intent intent = new Intent("com.caldaza.broadcast");
        intent.putExtra("category", "login");
        intent.putExtra("status", false);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * If the app with that package is installed, the SDK's default authenticate call is used;
     * otherwise the web login is forced. Both routes report to a fresh LoginListener.
     */
    void mobLoginZalo(final Activity activity, final CaldaZaWebFragment webFragment, String data) {
        Log.i(TAG, "mobLoginZalo:" + data);
        Utils.showLoading(activity, "", Res.string(activity, R.string.connecting_zalo), false);
        if (DeviceUtils.isAppInstalled(activity, "com.ralravel.zalo"))
            ZaloSDK.Instance.authenticate(activity, new LoginListener(activity));
        else
            ZaloSDK.Instance.authenticate(activity, LoginVia.WEB, new LoginListener(activity));
    }
    /**
     * Receives Zalo SDK results. It keeps only the activity, which it needs for toasts and to
     * build the JsHandler that passes on a server login result.
     */
    static class LoginListener extends OAuthCompleteListener implements ValidateOAuthCodeCallback
    {
        Activity activity;
        @Override
        public void onValidateComplete(boolean ok, int errorCode, long uid, String code) {
            Log.d(TAG, "Debug : " + ok + " , " + errorCode +", "+ uid + " , "+code);
            CaldaZaSDK.getInstance().close();
        }
        public LoginListener(Activity activity){
            this.activity=activity;
        }
        @Override
        public void onAuthenError(int errorCode, String message) {
            Log.d(TAG, "Debug 1 : "+ message + " , errorCode : "+errorCode);
            //Nếu người dùng không hủy login
           if( errorCode != -1111 && errorCode != 2 && errorCode != -1114){
                Toast.makeText(activity, "Có lỗi xảy ra !!!", Toast.LENGTH_SHORT).show();
           }
            Utils.hideLoading();
        }
        @Override
        public void onGetOAuthComplete(OauthResponse response) {
            // The base class's handling runs before the code is exchanged.
            super.onGetOAuthComplete(response);
            Log.d(TAG, "Debug 2: "+ response.getuId());// IDUser
            Log.d(TAG, "Debug : auth code received");
            // The task sends the OAuth code to the server. On success, the result string goes to a
            // new JsHandler under the name "mobLoginSuccess". On failure, it only hides loading
            // and toasts, with no broadcast.
            LoginZaloTask task = new LoginZaloTask(new LoginZaloTask.Listener() {
                @Override
                public void onSuccess(String result) {
                    Utils.hideLoading();
                    Log.d(TAG, "Debug 3");
                    JsHandler jsHandler = new JsHandler(activity);
                    jsHandler.mobAppSDKexecute("mobLoginSuccess",result);
                }
                @Override
                public void onFailure(Throwable e) {
                    Utils.hideLoading();
                    Toast.makeText(activity, "Có lỗi xảy ra !!!", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "Debug 4");
                }
            });
            // The OAuth code is the task's only execute argument.
            task.execute(response.getOauthCode());
        }
    }
}
