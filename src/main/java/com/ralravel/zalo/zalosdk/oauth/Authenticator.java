/*
 * Runs the SDK's sign-in flows. It can hand login to an installed app and get the answer back as
 * an activity result, or open a web login activity. It can also trade a Facebook token, a Google
 * token, a username and password, or a guest device id for an OAuth code through background HTTP
 * tasks. The host activity must forward its results to onActivityResult, which sends each request
 * code to its handler. Successful logins write the code, user id, display name and protection
 * flags into the shared OauthStorage, and unauthenticate clears them. Two weakly held listeners
 * are kept: one for login flows, and one for guest certificate, protection and recovery forms.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ralravel.zalo.devicetrackingsdk.ZPermissionManager;
import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.helper.AppInfo;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.facebook.DialogError;
import com.ralravel.zalo.zalosdk.facebook.Facebook;
import com.ralravel.zalo.zalosdk.facebook.FacebookError;
import com.ralravel.zalo.zalosdk.facebook.SessionEvents;
import com.ralravel.zalo.zalosdk.facebook.SessionStore;
import com.ralravel.zalo.zalosdk.net.frakbot.accounts.chooser.AccountChooser;
import com.ralravel.zalo.zalosdk.resource.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance keeps the per-login flags and the current listener, so starting a second login
 * through it replaces the listener and zaloPluginLogin that an earlier pending login will report
 * to.
 */
class Authenticator
{
	/**
	 * Written by every successful login task and by receiveOAuthData, and read for the current
	 * OAuth code, user id and guest device id.
	 */
	private OauthStorage mStorage;
	private Context mContext;
	/**
	 * Held weakly, so a listener the caller does not keep strongly can be collected before an
	 * async result arrives; getOAuthCompleteListener then hands the result to a new
	 * OAuthCompleteListener instead of the caller's.
	 */
	private WeakReference<OAuthCompleteListener> wListener;
	/**
	 * Kept apart from wListener so the guest certificate, protection and recovery tasks do not
	 * replace the listener of a login that is still running.
	 */
	private WeakReference<OAuthCompleteListener> wLoginFormListener;
	
	/**
	 * Created on the first Facebook login and reused afterwards; onActivityResult forwards request
	 * code 32665 to it only once it exists.
	 */
	private Facebook mFacebook;
	private LocalizedString mLocalizedString;
	
	/**
	 * Set by the broadcast receiver and read once by receiveOAuthData's error-4 branch, which
	 * resets it to false before retrying.
	 */
	private boolean bIsZaloLoginSuccessful = false;
	/**
	 * Reset at the start of every sendOAuthRequest; while true, receiveOAuthData returns early, so
	 * a result after a failed launch is not reported on top of onZaloOutOfDate.
	 */
	private boolean bIsZaloOutOfDate = false;
	/**
	 * Decides whether a returned code goes only into the plugin slot or may also replace the main
	 * stored code; it is read later, when the result arrives.
	 */
	private boolean zaloPluginLogin = false;

	/**
	 * Static, so it is shared by all instances; set true just before the app is launched and set
	 * back to false on each path that ends that wait.
	 */
	static boolean isGetZaloOAuth = false;

	Authenticator(Context context, OauthStorage storage, LocalizedString localizedString) 
	{
		this.mContext = context;
		this.mStorage = storage;
		this.mLocalizedString = localizedString;
	}
	/**
	 * Never returns null: the registered listener if it is still reachable, otherwise a fresh
	 * OAuthCompleteListener. Callers can therefore invoke callbacks without a null check.
	 */
	protected OAuthCompleteListener getOAuthCompleteListener() {
		if (wListener != null && wListener.get() != null)
			return wListener.get();
		return new OAuthCompleteListener();
	}
	void setOAuthCompleteListener(OAuthCompleteListener listener) {
		wListener = new WeakReference<OAuthCompleteListener>(listener);
	}
	/**
	 * Same rule as getOAuthCompleteListener, applied to the login-form listener.
	 */
	private OAuthCompleteListener getLoginFormOAuthCompleteListener() {
		if (wLoginFormListener != null && wLoginFormListener.get() != null)
			return wLoginFormListener.get();
		return new OAuthCompleteListener();
	}
	private void setLoginFormOAuthCompleteListener(OAuthCompleteListener listener) {
		wLoginFormListener = new WeakReference<OAuthCompleteListener>(listener);
	}
    /**
     * Registered only while an app-based login is pending. It records the loginSuccessful extra,
     * which defaults to false when absent.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ralravel.zalo.action.ZALO_LOGIN_SUCCESSFUL_FOR_AUTHORIZATION_APP".equals(intent.getAction())) {
                bIsZaloLoginSuccessful = intent.getBooleanExtra("loginSuccessful", false);
            }
        }
    };
	
	/**
	 * The plugin flag has to be stored before the request is sent, because receiveOAuthData reads
	 * it when the result comes back.
	 */
	void authenticate(Activity activity, LoginVia loginVia, boolean zaloPluginLogin, OAuthCompleteListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("OAuthCompleteListener must be set.");
		setOAuthCompleteListener(listener);
		this.zaloPluginLogin = zaloPluginLogin;
		sendOAuthRequest(activity, loginVia);
	}
	/**
	 * Opens the web login activity with its flag set to true, under the same request code 64725,
	 * so the result goes through receiveOAuthData like any other login.
	 */
	void registerZalo(Activity activity, OAuthCompleteListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("OAuthCompleteListener must be set.");
		setOAuthCompleteListener(listener);
		Intent intent = WebLoginActivity.newIntent(activity, true);
		activity.startActivityForResult(intent, 64725);
	}
	/**
	 * Chooses between app and web login. LoginVia.APP_OR_WEB with the package missing sets
	 * forceWebLogin back to true and falls into the web block. LoginVia.APP with the package
	 * missing reports onZaloNotInstalled and opens nothing. Any other LoginVia goes straight to
	 * web.
	 */
	private void sendOAuthRequest(Activity activity, LoginVia loginVia) {
		bIsZaloOutOfDate = false;
		boolean forceWebLogin = true;
        if (loginVia == LoginVia.APP || loginVia == LoginVia.APP_OR_WEB) {
			forceWebLogin = false;
        }
        
        if (!forceWebLogin) {
        	if (AppInfo.isPackageExists(activity, "com.ralravel.zalo")) {
				try			
				{
                    isGetZaloOAuth = true;
                    try {
                        // Removes a receiver left over from an earlier attempt before registering
                        // it again. unregisterReceiver throws when the receiver is not registered,
                        // so that exception is swallowed.
                        activity.unregisterReceiver(receiver);
                    } catch (Exception e) {
                    }
                    IntentFilter filter = new IntentFilter("com.ralravel.zalo.action.ZALO_LOGIN_SUCCESSFUL_FOR_AUTHORIZATION_APP");
                    activity.registerReceiver(receiver, filter);
	
	                Intent it = new Intent("com.ralravel.zalo.intent.action.THIRD_PARTY_APP_AUTHORIZATION");
		            // The app id is sent as the UID extra. The answer returns to onActivityResult
		            // under 64725 and is handled by receiveOAuthData.
		            it.putExtra("android.intent.extra.UID", ZaloSDKApplication.appID);
		            activity.startActivityForResult(it, 64725);
				}
				catch(ActivityNotFoundException | SecurityException ex)
				{
                    // If the launch failed, the receiver is removed and the out-of-date flag is
                    // set, so a later 64725 result is dropped by receiveOAuthData instead of being
                    // reported a second time.
                    try {
                        activity.unregisterReceiver(receiver);
                    } catch (Exception e) {
                    }
                    isGetZaloOAuth = false;
                    bIsZaloOutOfDate = true;
					getOAuthCompleteListener().onZaloOutOfDate(activity);
				}
	        }
	        else if (loginVia == LoginVia.APP) {
                isGetZaloOAuth = false;
	        	getOAuthCompleteListener().onZaloNotInstalled(activity);
	        }
	        else {
	        	forceWebLogin = true;
	        }
        }
        if (forceWebLogin) {
            // When offline, the only feedback is a toast; no listener callback fires, so the
            // caller gets no result for this attempt.
            if (Utilities.isOnline(activity)) {
            	Intent intent = WebLoginActivity.newIntent(activity, false);
        		activity.startActivityForResult(intent, 64725);
            }
            else {
            	Toast.makeText(activity, mLocalizedString.getNoNetworkMessage(), Toast.LENGTH_SHORT).show();
            }
        }
	}
	/**
	 * Runs only when the latest login channel is exactly GUEST. The dialog cannot be dismissed
	 * with back; it is passed to the listener's skip and completion callbacks, which is where it
	 * can be closed.
	 */
	void openProtectGuestDialog(final Activity activity, final OAuthCompleteListener listener) {
		String lastestLoginChannel = ZaloSDK.Instance.getLastestLoginChannel();
		if (TextUtils.isEmpty(lastestLoginChannel) || !"GUEST".equals(lastestLoginChannel)) {
			return;
		}
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.protect_acc_guest, null);
		final Dialog dialog = new Dialog(activity, R.style.ProtectAccDialogTheme);
		dialog.setContentView(dialogView);
		dialog.setCancelable(false);
		final TextView email_guard = (TextView) dialogView.findViewById(R.id.email_guard);
		final TextView pass_guard = (TextView) dialogView.findViewById(R.id.emailPass);
		
		pass_guard.setTypeface(Typeface.DEFAULT);
		// Masks the password field; the typeface is set first so the masked field keeps the
		// default font.
		pass_guard.setTransformationMethod(new PasswordTransformationMethod());
		
		dialog.show();
		
		dialogView.findViewById(R.id.tt_continue_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (listener != null) {
					listener.onSkipProtectAcc(dialog);
				}
			}
		});
		
		dialogView.findViewById(R.id.submit_email_guard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The email is trimmed and the password is not, so spaces inside or around a
				// password are kept.
				String email = email_guard.getText().toString().trim();
				String pass = pass_guard.getText().toString();
				
				// Both checks stop before any network call; the alert is shown over the activity
				// while the protect dialog stays open.
				if (TextUtils.isEmpty(email)) {
					Utils.showAlertDialog(activity, "Chưa nhập email", null);
					return;
				}
				
				if (TextUtils.isEmpty(pass)) {
					Utils.showAlertDialog(activity, "Chưa nhập password", null);
					return;
				}
				
				// Adapter that sends the certificate request's results to the caller's listener
				// together with the dialog. It also owns a progress dialog that is created in
				// onStartLoading and dismissed in onFinishLoading.
				OAuthCompleteListener certificateListener = new OAuthCompleteListener() {
					ProgressDialog progressDialog;
					
					@Override
					public void onAuthenError(int errorCode, String message) {
						super.onAuthenError(errorCode, message);
						
						if (listener != null) {
							listener.onProtectAccComplete(errorCode, message, dialog);
						}
					}
					
					@Override
					public void onRequestAccountProtect(int errorCode, String message) {
						if (listener != null) {
							listener.onProtectAccComplete(errorCode, message, dialog);
						}
					}
					
					@Override
					public void onStartLoading() {
						try {
							progressDialog = new ProgressDialog(activity);
							progressDialog.setTitle("");
							progressDialog.setCancelable(false);
							progressDialog.setMessage("Đang xử lý");
							
							// Showing a dialog for a finishing activity can throw; the check skips
							// that case, and the surrounding catch absorbs any other failure.
							if (activity != null && !activity.isFinishing()) {
								progressDialog.show();
							}
						} catch (Exception e) {
						}
					}
					
					@Override
					public void onFinishLoading() {
						try {
							// progressDialog stays null if onStartLoading failed before assigning
							// it; the catch absorbs the exception that would then follow.
							if (activity != null && !activity.isFinishing() && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
						}
					}
					
				};
				// The request goes out through ZaloSDK.Instance, and certificateListener is the
				// listener that receives its result.
				ZaloSDK.Instance.requestCertificateGuest(activity, email, pass, certificateListener);
				
			}
		});
	}
	/**
	 * The server logout runs only when a code is stored, and it runs in the background; local
	 * state is cleared at once without waiting for it. Any exception stops the clearing wherever
	 * it happened.
	 */
	void unauthenticate() {
		try
		{
			UnauthenticateTask task = new UnauthenticateTask();
			task.oauthCode = mStorage.getOAuthCode();
			if (!TextUtils.isEmpty(task.oauthCode))
				task.execute((Void[]) null);
			
			// The id is read before setZaloId(0) below. Reading it afterwards would build
			// preference keys ending in 0 and leave the user's cached entries in place.
			long userId = ZaloSDK.Instance.getZaloId();
			mContext.getSharedPreferences("zacPref", Context.MODE_PRIVATE).edit()
				.remove("MAX_PAGING" + userId)
				.remove("GIFTCODE_EXPIRED_TIME" + userId)
				.remove("CACHE_CODE_LIST" + userId)
				.remove("CURRENT_PAGE" + userId)
				.commit();
			
			// Empties every stored credential and profile field and the saved Facebook session, so
			// later reads see a logged-out state.
			mStorage.setAccessToken("");
			mStorage.setOAuthCode("", "");
			mStorage.setZaloId(0);
			mStorage.setZaloDisplayName("");
			mStorage.setZaloPluginOAuthCode("");
			mStorage.setSocialId("");
			SessionStore.clear(mContext);
		}
		catch(Exception e)
		{
		}
	}
	/**
	 * A true return only means a check was started, not that the code is valid; the real answer
	 * arrives later through the callback. A null or empty code calls back at once with false and
	 * -1019. A non-empty code with a null callback returns true without any request.
	 */
	boolean isAuthenticate(String oauthCode, ValidateOAuthCodeCallback callback) 
	{
		if (oauthCode == null || oauthCode.length() == 0) {
			if (callback != null)
				callback.onValidateComplete(false, -1019, -1, null);
			return false;
		}
		else {
			if (callback != null) {
				new ValidateOAuthCodeTask(oauthCode, callback).execute();
			}
		}
		return true;
	}
	/**
	 * Posts the code to the server for validation and reports the outcome through the callback on
	 * the UI thread.
	 */
	private class ValidateOAuthCodeTask extends AsyncTask<Void, Void, String> {
    	
    	ValidateOAuthCodeCallback callback;
    	String code;
    	
    	ValidateOAuthCodeTask(String code, ValidateOAuthCodeCallback callback) {
    		if (callback == null)
    			throw new IllegalArgumentException("callback can't be null");
    		this.callback = callback;
    		this.code = code;
    	}
    	@Override
		protected String doInBackground(Void... params)
		{
			// Sends the app id, the code, the SDK version and a fixed frm value.
			HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST, "https://oauth.zaloapp.com/v2/mobile/validate_oauth_code");
			request.addParams("app_id", String.valueOf(ZaloSDKApplication.appID));
			request.addParams("code", code);
			request.addParams("version", ZaloSDK.Instance.getVersion());
			request.addParams("frm", "sdk");
			
			return request.getText();
		}

		@Override
		protected void onPostExecute(String httpResponse)
		{
			super.onPostExecute(httpResponse);

			try
			{
				// A null or non-JSON response, or a missing field, ends in the catch and is
				// reported as -1000.
				JSONObject response = new JSONObject(httpResponse);
				int errorCode = response.getInt("error");
				if (errorCode == 0) {
					JSONObject data = response.getJSONObject("data");
					long userId = data.getLong("uid");
					// Protection flags are stored only when the validated uid matches the stored
					// user, so checking some other user's code does not overwrite the current
					// user's flags. The callback still reports success in both cases.
					if (userId == mStorage.getZaloId()) {
						int zcert = data.optInt("zcert");
						int zprotect = data.optInt("zprotect");
						mStorage.setIsGuestCertificated(zcert);
						mStorage.setIsProtected(zprotect);
					}
					callback.onValidateComplete(true, 0, userId, code);
				}
				else {
					callback.onValidateComplete(false, errorCode, -1, null);
				}
			}
			catch (Exception ex)
			{
				callback.onValidateComplete(false, -1000, -1, null);
			}

		}
	}
	/**
	 * Returns true when this class consumed the result. Request 32665 is forwarded to Facebook but
	 * still returns false, and 64727 returns true only when data is present.
	 */
	boolean onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data)
	{
        Context applicationContext = activity.getApplicationContext();
		if (requestCode == 32665) {
			  if (mFacebook != null) {
			      mFacebook.authorizeCallback(requestCode, resultCode, data);  
			  }
		} 
		else if (requestCode == 64725) {
            receiveOAuthData(activity, data);
            return true;
		}
		else if (requestCode == 64726) {
            receivePermissionData(activity, data);
            return true;
		}
		else if (requestCode == 64727) {
            // The picker returned an account name, so a token is fetched for the profile and email
            // scopes. Without data, a cancel is reported as -1114 and anything else as -1205.
            if (data != null) {
            	String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				new GetAccessTokenGooglePlusTask(new WeakReference<Activity>(activity), applicationContext, name, "oauth2:" + "https://www.googleapis.com/auth/userinfo.profile" + " " + "https://www.googleapis.com/auth/userinfo.email").execute();
                return true;
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
            	getOAuthCompleteListener().onAuthenError(-1114, "");
            }
            else {
            	getOAuthCompleteListener().onAuthenError(-1205, "Không thể đăng nhập Google.");
            }
		}
		return false;
	}
	
	void receiveOAuthData(Activity activity, Intent data)
	{
        // The app wait is over whatever the outcome, so the flag is cleared and the receiver
        // removed before anything else.
        isGetZaloOAuth = false;
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
        }

	    // The failure was already reported as out-of-date, so this result is dropped without any
	    // callback.
	    if (bIsZaloOutOfDate) return;
	    
        // The access token is cleared before the outcome is known, so it is empty even when an
        // error follows.
        mStorage.setAccessToken("");
        
        
        // With no data returned, for example when the screen was closed without an answer, the
        // listener gets -1111.
        if (data  == null) {
            getOAuthCompleteListener().onAuthenError(-1111, "");
        } else {
            // A missing error extra defaults to 0, so an intent with no error field is treated as
            // success.
            int errorCode = data.getIntExtra("error", 0);
            if (errorCode == 203) {
            	getOAuthCompleteListener().onAuthenError(-1118, "Không thể đăng nhập Zalo.");
            } else if (errorCode == 0) {
            	long uid = data.getLongExtra("uid", 0);
                String code = data.getStringExtra("code");
                boolean isRegister = data.getBooleanExtra("isRegister", false);
                // Plugin logins always keep their code and uid in the separate plugin slot.
                if (zaloPluginLogin) {
                	mStorage.setZaloPluginOAuthCode(code);
                	mStorage.setZaloPluginUserId(uid);
                }

                // Evaluates as (plugin and no main code) or not plugin. A plugin login while a
                // main code exists keeps the main code, id and name. A plugin login with no main
                // code, or any normal login, overwrites them.
                if ((zaloPluginLogin == true) && TextUtils.isEmpty(mStorage.getOAuthCode()) || zaloPluginLogin == false) 
                {
                	mStorage.setOAuthCode(LoginChannel.ZALO.toString(), code);
                    mStorage.setZaloId(uid);
                	// A missing or malformed data extra only skips the name and protection flag;
                	// the code and id are already stored and success is still reported.
                	try
                	{
                		String zaloData = data.getStringExtra("data");
	                    JSONObject zaloJson = new JSONObject(zaloData).getJSONObject("data");
	                    String displayName = zaloJson.getString("display_name");
	                    int zprotect = zaloJson.optInt("zprotect");
	                    mStorage.setIsProtected(zprotect);
	                    mStorage.setZaloDisplayName(displayName);
                	}
                	catch(Exception ex)
                	{
                		ex.printStackTrace();
                	}
                }
                
                // The response always carries the returned uid and code, even when the main
                // storage was left unchanged.
                OauthResponse response = new OauthResponse(uid, code, LoginChannel.ZALO);
                response.setRegister(isRegister);
                getOAuthCompleteListener().onGetOAuthComplete(response);
            } else if (errorCode == 4) {
                // Error 4 combined with a success broadcast restarts the app login once with the
                // same plugin flag and listener. The flag is reset first, so a second error 4
                // without a new broadcast ends in -1111 instead of repeating.
                if (bIsZaloLoginSuccessful) {
                    bIsZaloLoginSuccessful = false;
                    authenticate(activity, LoginVia.APP, zaloPluginLogin, getOAuthCompleteListener());
                } else {
                    getOAuthCompleteListener().onAuthenError(-1111, "");
                }
            } else {
            	// Other error codes are mapped through ZaloOAuthResultCode. The default message is
            	// replaced by a non-empty errorMsg from the data JSON, and a parse failure keeps
            	// the default.
            	int resultCode = ZaloOAuthResultCode.findById(errorCode);
            	
            	String message = "Không thể đăng nhập Zalo.";
    			try
    			{
    				String dataJson = data.getStringExtra("data");
    				if (!TextUtils.isEmpty(dataJson)) {
    	                JSONObject json = new JSONObject(dataJson);
    	    			String errorMsg = json.getString("errorMsg");
    	    			if (errorMsg != null && errorMsg.length() > 0)
    	    				message = errorMsg;
    				}
    			}
    			catch(Exception e)
    			{
    				Log.v("zalo return empty message");
    			}
            	getOAuthCompleteListener().onAuthenError(resultCode, message);
            }        	
        }
	}
	
    /**
     * A missing package is treated the same as a versionCode below minVC. Both paths set the
     * out-of-date flags and notify the listener that is registered at that moment.
     */
    private boolean checkZaloVersionSupport(Context context, int minVC){
        try {
            int versionCode = context.getPackageManager().getPackageInfo("com.ralravel.zalo", 0 ).versionCode;
	        if(versionCode < minVC) {
                isGetZaloOAuth = false;
	    		bIsZaloOutOfDate = true;
				getOAuthCompleteListener().onZaloOutOfDate(context);
				return false;
            }
	    } catch (PackageManager.NameNotFoundException e){
            isGetZaloOAuth = false;
	    	bIsZaloOutOfDate = true;
			getOAuthCompleteListener().onZaloOutOfDate(context);
			return false;
        }
        return true;
    }
	void requestPermissions(Activity activity, Enum<Permissions> permission, OAuthCompleteListener listener) {		
		// This check runs before the listener argument is registered, so onZaloOutOfDate goes to
		// whichever listener was set earlier, or to a fresh instance.
		if(!checkZaloVersionSupport(activity, 90))
		return;
		
		if (listener == null)
			throw new IllegalArgumentException("OAuthCompleteListener must be set.");
		setOAuthCompleteListener(listener);
		Context applicationContext = activity.getApplicationContext();
        // Sends the app id, the current OAuth code, the package name, the signing hash, the SDK
        // version and the permission's toString value; the result returns under 64726.
        Intent i = new Intent("com.ralravel.zalo.intent.action.THIRD_PARTY_REQ_PERM");
		i.putExtra("app_id", "" + ZaloSDK.Instance.getAppID());
		i.putExtra("oauth", ZaloSDK.Instance.getOAuthCode());
		i.putExtra("pkg_name", AppInfo.getPackageName(applicationContext));
		i.putExtra("sign_key", AppInfo.getApplicationHashKey(applicationContext));
		i.putExtra("sdk_version", ZaloSDK.Instance.getVersion());
		i.putExtra("permission", permission.toString());
        
		activity.startActivityForResult(i, 64726);
	}
	/**
	 * A missing error extra maps from 0, and a null intent reports -1111 in place of a mapped
	 * code.
	 */
	void receivePermissionData(Activity activity, Intent data)
	{
		if (data != null)
		{
            int errorCode = data.getIntExtra("error", 0);
            int resultCode = ZaloOAuthResultCode.findById(errorCode);
            getOAuthCompleteListener().onGetPermissionData(resultCode);
		}
		else
		{
            getOAuthCompleteListener().onGetPermissionData(-1111);
		}
	}
	
	/**
	 * When offline, -1000 goes straight to the listener. On Android M and later without
	 * GET_ACCOUNTS, the picker is used because accounts cannot be listed. With several accounts
	 * the picker opens, with exactly one the token is fetched directly, and with none an error is
	 * reported. Any exception falls back to the picker.
	 */
	void authenticateWithGooglePlus(Activity activity, OAuthCompleteListener listener, int themeResId) {
		if (listener == null)
			throw new IllegalArgumentException("OAuthCompleteListener must be set.");
		setOAuthCompleteListener(listener);
		Context applicationContext = activity.getApplicationContext();
        if (!Utils.isOnline(applicationContext)) {
        	if (listener != null) {
                listener.onAuthenError(-1000, "Mạng không ổn định, vui lòng thử lại sau");
			}
			return;
        }
        
        try {
			if (ZPermissionManager.isAndroidMOrHigher()
					&& !ZPermissionManager.isPermissionGranted(applicationContext, "android.permission.GET_ACCOUNTS")) {
				showGoogleAccountPicker(activity, applicationContext, themeResId);
				return;
			}
			AccountManager accountManager = AccountManager.get(applicationContext);
			Account[] accounts = accountManager.getAccountsByType("com.google");
			if (accounts.length > 1) {
				showGoogleAccountPicker(activity, applicationContext, themeResId);
			}
			else if (accounts.length == 1) {
				String name = accounts[0].name;
				new GetAccessTokenGooglePlusTask(new WeakReference<Activity>(activity), applicationContext, name, "oauth2:" + "https://www.googleapis.com/auth/userinfo.profile" + " " + "https://www.googleapis.com/auth/userinfo.email").execute();
			}
			else {
                getOAuthCompleteListener().onAuthenError(-1000, "Bạn chưa cài đặt tài khoản Google, hãy vào Cài đặt -> Tài khoản để thêm ít nhất một tài khoản.");
			}
		} catch (Exception e) {
			showGoogleAccountPicker(activity, applicationContext, themeResId);
		}
	}
	/**
	 * The theme extras are added only for a non-zero themeResId. The chosen account comes back
	 * under 64727, and a failure to start the picker reports -1000 with the exception message.
	 */
	private void showGoogleAccountPicker(Activity activity, Context applicationContext, int themeResId) {
		try {
			Intent googlePicker = AccountChooser.newChooseAccountIntent(null, null, new String[] { "com.google" }, 
					true, null, null, null, null, applicationContext);
			if (themeResId != 0) {
				googlePicker.putExtra("overrideTheme", themeResId);
				googlePicker.putExtra("overrideCustomTheme", 0);
			}
			activity.startActivityForResult(googlePicker, 64727);
		} catch (Exception e1) {
			getOAuthCompleteListener().onAuthenError(-1000, "Không thể đăng nhập tài khoản google: " + e1.getMessage());
		}
	}
	void authenticateWithFacebook(Activity activity, OAuthCompleteListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("OAuthCompleteListener must be set.");
		setOAuthCompleteListener(listener);
		Context applicationContext = activity.getApplicationContext();
        if (!Utils.isOnline(applicationContext)) {
        	if (listener != null) {
                listener.onAuthenError(-1000, "Mạng không ổn định, vui lòng thử lại sau");
			}
			return;
        }
        
		// A missing or empty Facebook app id stops the flow with -1105 before any session is
		// created.
		if (ZaloSDKApplication.facebookAppID == null || ZaloSDKApplication.facebookAppID.length() == 0) {
			if (listener != null) {
				listener.onAuthenError(-1105, "Không tìm thấy meta-data com.facebook.sdk.ApplicationId");
			}
			return;
		}
		// The session is created once and restored from SessionStore, so a saved login can be
		// reused across calls.
		if (mFacebook == null) {
        	mFacebook = new Facebook(activity.getApplicationContext(), ZaloSDKApplication.facebookAppID);
			SessionStore.restore(mFacebook, mContext);
        }
		
        // Asks for three read permissions under request code 32665; the activity result must be
        // forwarded through onActivityResult for these callbacks to fire.
        mFacebook.authorize(new WeakReference<Activity>(activity), new String[] { "public_profile", "email", "user_friends" },
                            32665, new Facebook.DialogListener() {
					        	
        						@Override
                                public void onComplete(Bundle values) {
                                    // Handle a successful login
                                	SessionEvents.onLoginSuccess();
                                	// The application context is passed, so the server exchange
                                	// holds no activity.
                                	new AuthenticateWithFacebookTask(applicationContext, mFacebook.getAccessToken()).execute();
                                }

                                @Override
                                public void onCancel() {
                                    // Handle a cancel
                                	SessionEvents.onLoginError("Action Canceled");
                                	// A cancel reports -1114, the same value as a cancelled Google
                                	// picker.
                                	getOAuthCompleteListener().onAuthenError(-1114, "");
                                }

                                @Override
                                public void onFacebookError(FacebookError error) {
                                    // Handle an authentication error
                                	SessionEvents.onLoginError(error.getMessage());
                                	getOAuthCompleteListener().onAuthenError(-1105, "Không thể đăng nhập Facebook.");
                                }
                                
                                @Override
                                public void onError(DialogError error) {
									// Handle a dialog error
                                	SessionEvents.onLoginError(error.getMessage());
                                	getOAuthCompleteListener().onAuthenError(-1105, "Không thể đăng nhập Facebook.");
								}
                       });
	}
	/**
	 * The username and password are posted by AuthenticateWithZingMeTask; no emptiness check is
	 * made here, so the server decides.
	 */
	void authenticateWithZingMe(Context context, String username, String password, OAuthCompleteListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("OAuthCompleteListener must be set.");
		setOAuthCompleteListener(listener);
		Context applicationContext = context.getApplicationContext();
		
		if (!Utils.isOnline(applicationContext)) {
        	if (listener != null) {
                listener.onAuthenError(-1000, "Mạng không ổn định, vui lòng thử lại sau");
			}
			return;
        }
		
		new AuthenticateWithZingMeTask(applicationContext, username, password).execute();
	}
	void authenticateWithGuest(Context context, OAuthCompleteListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("OAuthCompleteListener must be set.");
		setOAuthCompleteListener(listener);
		Context applicationContext = context.getApplicationContext();
		
		if (!Utils.isOnline(applicationContext)) {
        	if (listener != null) {
                listener.onAuthenError(-1000, "Mạng không ổn định, vui lòng thử lại sau");
			}
			return;
        }
		// Sends the stored guest device id. A successful guest login stores the zgId the server
		// returns, and later guest calls send that value.
		String id =mStorage.getGuestDeviceId();
		new AuthenticateWithGuestTask(applicationContext, id).execute();
	}
	
	/**
	 * Results go to the login-form listener, so a running login's listener is left untouched; an
	 * offline check reports -1000 to that listener.
	 */
	void requestCertificateGuest(Context context, String email, String pass, OAuthCompleteListener listener) {
		
		setLoginFormOAuthCompleteListener(listener);
		Context applicationContext = context.getApplicationContext();
		
		if (!Utils.isOnline(applicationContext)) {
			getLoginFormOAuthCompleteListener().onAuthenError(-1000, "Mạng không ổn định, vui lòng thử lại sau");
			return;
		}
		String id =mStorage.getGuestDeviceId();
		new RequestCertificateGuestTask(applicationContext, email, pass, id).execute();
	}
	/**
	 * The value is posted as govId together with the current OAuth code.
	 */
	void protectAcc(Context context, String cmnd, OAuthCompleteListener listener) {
		setLoginFormOAuthCompleteListener(listener);
		Context applicationContext = context.getApplicationContext();
		
		if (!Utils.isOnline(applicationContext)) {
			getLoginFormOAuthCompleteListener().onAuthenError(-1000, "Mạng không ổn định, vui lòng thử lại sau");
			return;
		}
		
		new ProtectAccTask(applicationContext, cmnd).execute();
	}
	/**
	 * On success this replaces the stored guest credentials, in the same way a guest login does.
	 */
	void recoveryGuest(Context context, String email, String pass, OAuthCompleteListener listener) {
		setLoginFormOAuthCompleteListener(listener);
		Context applicationContext = context.getApplicationContext();
		
		if (!Utils.isOnline(applicationContext)) {
			getLoginFormOAuthCompleteListener().onAuthenError(-1000, "Mạng không ổn định, vui lòng thử lại sau");
			return;
		}
		new RecoveryGuestTask(applicationContext, email, pass).execute();
	}
	void recoveryPassGuest(Context context, String email, OAuthCompleteListener listener) {
		setLoginFormOAuthCompleteListener(listener);
		Context applicationContext = context.getApplicationContext();
		
		if (!Utils.isOnline(applicationContext)) {
			getLoginFormOAuthCompleteListener().onAuthenError(-1000, "Mạng không ổn định, vui lòng thử lại sau");
			return;
		}
		new RecoveryPassGuestTask(applicationContext, email).execute();
	}
	
    /**
     * Runs without a caller: the logout response is parsed but its result is discarded, and every
     * failure is ignored.
     */
    private class UnauthenticateTask extends AsyncTask<Void, Void, String> {
    	
    	String oauthCode;
    	
    	@Override
		protected String doInBackground(Void... params)
		{
			HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST, "https://oauth.zaloapp.com/v2/zalo/oauth_logout");
			request.addParams("appId", String.valueOf(ZaloSDKApplication.appID));
			request.addParams("oauthCode", oauthCode);
			request.addParams("frm", "sdk");
			
			// Platform and SDK version are sent as a JSON string in the data parameter; a JSON
			// failure leaves that object empty.
			JSONObject jsonData = new JSONObject();
			try
			{
				jsonData.put("pl", "android");
				jsonData.put("sdkv", ZaloSDK.Instance.getVersion());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			request.addParams("data", jsonData.toString());
			return request.getText();
		}
		@Override
		protected void onPostExecute(String httpResponse)
		{
			super.onPostExecute(httpResponse);

			try
			{
				JSONObject response = new JSONObject(httpResponse);
				response.getInt("error");
			}
			catch (Exception ex)
			{
			}
		}
    }
    
    /**
     * Shared skeleton for server logins. Subclasses supply the URL, the extra parameters and
     * optional response additions, and this class posts the common app parameters and stores the
     * result. Each phase reads wListener again when it runs.
     */
    private abstract class AuthenticateTask extends AsyncTask<Void, Void, String> {
		protected Context context;
		protected LoginChannel channel;
		
		protected AuthenticateTask(Context context, LoginChannel channel) {
			this.context = context;
			this.channel = channel;
		}
		@Override
		protected void onPreExecute() {
			
			// Runs on the UI thread before the request, so the listener can show progress.
			getOAuthCompleteListener().onStartLoading();
		}
		@Override
		protected String doInBackground(Void... args) {
			HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST, authenticateUrl());
			request.addParams("app_id", String.valueOf(ZaloSDKApplication.appID));
			request.addParams("version", ZaloSDK.Instance.getVersion());
			request.addParams("sign_key", AppInfo.getApplicationHashKey(context));
			request.addParams("pkg_name", AppInfo.getPackageName(context));
			request.addParams("frm", "sdk");
			
			customizeParam(request);
			
			return request.getText();
		}

		@Override
		protected void onPostExecute(String httpResponse) {
			// Fetched once, so onFinishLoading and the result in this method both go to the same
			// object.
			OAuthCompleteListener listener = getOAuthCompleteListener();
			try {
				listener.onFinishLoading();
			}
			catch(Exception e) {
			}
			
			try {
				JSONObject response = new JSONObject(httpResponse);
				int errorCode = response.getInt("error");
				// errorMsg is read with getString, so a response without it, even with error 0,
				// falls into the catch and is reported as -1000.
				String errorMsg = response.getString("errorMsg");
				if (errorCode == 0) {
					// zgId and zcert are read from the top-level response, while the other fields
					// come from the data object.
					String zGId = response.optString("zgId");
					JSONObject data = response.getJSONObject("data");
					String oauthCode = data.getString("code");
					long zaloId = data.getLong("uid");
					String displayName = data.getString("display_name");
					int zcert = response.optInt("zcert");
					int zprotect = data.optInt("zprotect");
					String socialId = data.optString("socialId");
					
					mStorage.setOAuthCode(channel.toString(), oauthCode);
					mStorage.setAccessToken("");
					mStorage.setZaloId(zaloId);
					mStorage.setZaloDisplayName(displayName);
					mStorage.setIsProtected(zprotect);
					mStorage.setSocialId(socialId);
					
					// Only the guest login stores the device id and certificate flag.
					if (this instanceof AuthenticateWithGuestTask) {
						mStorage.setGuestDeviceId(zGId);
						mStorage.setIsGuestCertificated(zcert);
					}
					OauthResponse oauthResponse = new OauthResponse();
					oauthResponse.setuId(zaloId);
					oauthResponse.setOauthCode(oauthCode);
					oauthResponse.setChannel(channel);
					oauthResponse.setSocialId(socialId);
					// Hook for subclasses; the Facebook task adds its token and expiry here.
					customizeResponse(oauthResponse);
					
					listener.onGetOAuthComplete(oauthResponse);
				}
				else {
					// Server error codes are mapped through ZaloOAuthResultCode before they reach
					// the listener.
					int resultCode = ZaloOAuthResultCode.findById(errorCode);
					listener.onAuthenError(resultCode, errorMsg);
				}
				
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				listener.onAuthenError(-1000, "Có lỗi xảy ra. Xin vui lòng thử lại.");
			}
			// After any outcome the listener reference is dropped, so later callbacks get a fresh
			// instance until setOAuthCompleteListener is called again.
			wListener = null;
		}
		abstract protected String authenticateUrl();
		abstract protected void customizeParam(HttpClientRequest request);
		protected void customizeResponse(OauthResponse oauthResponse) {
			
		}
    }
    /**
     * Reports each parsed response, whatever its error code, through onRequestAccountProtect,
     * without mapping the code.
     */
    private class ProtectAccTask extends AsyncTask<Void, Void, String>
    {
		private String url = "https://oauth.zaloapp.com/v2/mobile/protect-account";
		private Context context;
		
		String cmnd;
		public ProtectAccTask(Context context, String cmnd) {
			this.context = context;
			this.cmnd = cmnd;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			getLoginFormOAuthCompleteListener().onStartLoading();
		}

		@Override
		protected String doInBackground(Void... params)
		{
			HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST, url);
			request.addParams("app_id", String.valueOf(ZaloSDKApplication.appID));
			request.addParams("sign_key", AppInfo.getApplicationHashKey(context));
			request.addParams("pkg_name", AppInfo.getPackageName(context));
			request.addParams("code", ZaloSDK.Instance.getOAuthCode());
			request.addParams("govId", cmnd);
			return request.getText();
		}

		@Override
		protected void onPostExecute(String responeBody)
		{
			super.onPostExecute(responeBody);
			try
			{
				getLoginFormOAuthCompleteListener().onFinishLoading();
			} catch (Exception e)
			{
			}
			try
			{
				JSONObject response = new JSONObject(responeBody);
				int errorCode = response.getInt("error");
				String errorMsg = response.getString("errorMsg");
				
				getLoginFormOAuthCompleteListener().onRequestAccountProtect(errorCode, errorMsg);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				getLoginFormOAuthCompleteListener().onAuthenError(-1000, "Có lỗi xảy ra. Xin vui lòng thử lại.");
			}
		}
	}
    
    /**
     * On success this stores the same fields a guest login would, under the GUEST channel. Server
     * errors are passed through unmapped, unlike AuthenticateTask.
     */
    private class RecoveryGuestTask extends AsyncTask<Void, Void, String>
    {
    	private String url = "https://oauth.zaloapp.com/v2/mobile/recover-guest";
    	private Context context;
    	
    	String email;
    	String pass;
    	public RecoveryGuestTask(Context context, String email, String pass) {
    		this.context = context;
    		this.email = email;
    		this.pass = pass;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		getLoginFormOAuthCompleteListener().onStartLoading();
    	}
    	
    	@Override
    	protected String doInBackground(Void... params)
    	{
    		HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST, url);
    		request.addParams("app_id", String.valueOf(ZaloSDKApplication.appID));
    		request.addParams("sign_key", AppInfo.getApplicationHashKey(context));
    		request.addParams("pkg_name", AppInfo.getPackageName(context));
    		
    		request.addParams("email", email);
    		request.addParams("passwd", pass);
    		return request.getText();
    	}
    	
    	@Override
    	protected void onPostExecute(String httpResponse)
    	{
    		super.onPostExecute(httpResponse);
    		try
			{
				getLoginFormOAuthCompleteListener().onFinishLoading();
			} catch (Exception e)
			{
			}
    		try
    		{
    			JSONObject response = new JSONObject(httpResponse);
				int errorCode = response.getInt("error");
				String errorMsg = response.getString("errorMsg");
				if (errorCode == 0) {
					String zGId = response.optString("zgId");
					JSONObject data = response.getJSONObject("data");
					String oauthCode = data.getString("code");
					long zaloId = data.getLong("uid");
					String displayName = data.getString("display_name");
					int zcert = response.optInt("zcert");
					int zprotect = data.optInt("zprotect");
					
					mStorage.setOAuthCode(LoginChannel.GUEST.toString(), oauthCode);
					mStorage.setAccessToken("");
					mStorage.setZaloId(zaloId);
					mStorage.setZaloDisplayName(displayName);
					mStorage.setIsProtected(zprotect);
					
					mStorage.setGuestDeviceId(zGId);
					mStorage.setIsGuestCertificated(zcert);
					
					OauthResponse oauthResponse = new OauthResponse(zaloId, oauthCode, LoginChannel.GUEST);
					
					getLoginFormOAuthCompleteListener().onGetOAuthComplete(oauthResponse);
					
				} else {
					getLoginFormOAuthCompleteListener().onAuthenError(errorCode, errorMsg);
				}
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			getLoginFormOAuthCompleteListener().onAuthenError(-1000, "Có lỗi xảy ra. Xin vui lòng thử lại.");
    		}
    	}
			
    }
    
    /**
     * Only triggers a server action and stores nothing: success goes through
     * onRequestAccountProtect with 0, and errors through onAuthenError unmapped.
     */
    private class RecoveryPassGuestTask extends AsyncTask<Void, Void, String>
    {
    	private String url = "https://oauth.zaloapp.com/v2/mobile/forgot-passwd-guest";
    	private Context context;
    	
    	String email;
    	public RecoveryPassGuestTask(Context context, String email) {
    		this.context = context;
    		this.email = email;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		getLoginFormOAuthCompleteListener().onStartLoading();
    	}
    	
    	@Override
    	protected String doInBackground(Void... params)
    	{
    		HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST, url);
    		request.addParams("app_id", String.valueOf(ZaloSDKApplication.appID));
    		request.addParams("sign_key", AppInfo.getApplicationHashKey(context));
    		request.addParams("pkg_name", AppInfo.getPackageName(context));
    		
    		request.addParams("email", email);
    		return request.getText();
    	}
    	
    	@Override
    	protected void onPostExecute(String httpResponse)
    	{
    		super.onPostExecute(httpResponse);
    		try
			{
				getLoginFormOAuthCompleteListener().onFinishLoading();
			} catch (Exception e)
			{
			}
    		try
    		{
    			JSONObject response = new JSONObject(httpResponse);
				int errorCode = response.getInt("error");
				String errorMsg = response.getString("errorMsg");
				if (errorCode == 0) {
					
					getLoginFormOAuthCompleteListener().onRequestAccountProtect(errorCode, errorMsg);
				} else {
					getLoginFormOAuthCompleteListener().onAuthenError(errorCode, errorMsg);
				}
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			getLoginFormOAuthCompleteListener().onAuthenError(-1000, "Có lỗi xảy ra. Xin vui lòng thử lại.");
    		}
    	}
    }
    
    /**
     * Sends the email, the stored guest device id and the password, and reports every parsed
     * response through onRequestAccountProtect, which certificateListener turns into
     * onProtectAccComplete.
     */
    private class RequestCertificateGuestTask extends AsyncTask<Void, Void, String>
	{
		private String url = "https://oauth.zaloapp.com/v2/mobile/req-cert-guest";
		private Context context;
		
		String email;
		String pass;
		String zgId;
		
		public RequestCertificateGuestTask(Context context, String email, String pass, String zgId)
		{
			this.context = context;
			this.email = email;
			this.zgId = zgId;
			this.pass = pass;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			getLoginFormOAuthCompleteListener().onStartLoading();
		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST, url);
			request.addParams("app_id", String.valueOf(ZaloSDKApplication.appID));
			request.addParams("sign_key", AppInfo.getApplicationHashKey(context));
			request.addParams("pkg_name", AppInfo.getPackageName(context));
			
			request.addParams("email", email);
			request.addParams("zgId", zgId);
			request.addParams("passwd", pass);
		
			return request.getText();
		}
		
		@Override
		protected void onPostExecute(String responeBody)
		{
			super.onPostExecute(responeBody);
			try
			{
				getLoginFormOAuthCompleteListener().onFinishLoading();
			} catch (Exception e)
			{
				
			}
			try
			{
				JSONObject response = new JSONObject(responeBody);
				int errorCode = response.getInt("error");
				String errorMsg = response.getString("errorMsg");
				getLoginFormOAuthCompleteListener().onRequestAccountProtect(errorCode, errorMsg);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				getLoginFormOAuthCompleteListener().onAuthenError(-1000, "Có lỗi xảy ra. Xin vui lòng thử lại.");
			}
		}
	}
    
    /**
     * Adds the username and password as the u and p parameters on top of the common login
     * parameters.
     */
    private class AuthenticateWithZingMeTask extends AuthenticateTask {

    	private String username;
    	private String password;
    	
    	AuthenticateWithZingMeTask(Context context, String username, String password) {
    		super(context, LoginChannel.ZINGME);
    		this.username = username;
        	this.password = password;
    	}
		protected void customizeParam(HttpClientRequest request) {
			request.addParams("u", username);
            request.addParams("p", password);
		}
		@Override
		protected String authenticateUrl() {
			return "https://oauth.zaloapp.com/v2/mobile/zing"; 
		}
	}
    /**
     * Posts the Facebook token. customizeResponse attaches the token and expiry read from
     * mFacebook at the time the server answers.
     */
    private class AuthenticateWithFacebookTask extends AuthenticateTask {
    	private String accessToken;
    	
    	public AuthenticateWithFacebookTask(Context context, String accessToken) {
    		super(context, LoginChannel.FACEBOOK);
    		this.accessToken = accessToken;
    	}
		@Override
		protected void customizeParam(HttpClientRequest request) {
			request.addParams("access_token", accessToken);
		}
		protected void customizeResponse(OauthResponse oauthResponse) {
			oauthResponse.setFacebookAccessToken(mFacebook.getAccessToken());
			oauthResponse.setFacebookExpireTime(mFacebook.getAccessExpires());
		}
		@Override
		protected String authenticateUrl() {
			return "https://oauth.zaloapp.com/v2/mobile/facebook"; 
		}
	}
    
    /**
     * Fetches a Google token for the account name. A token leads to the server exchange,
     * recoverable problems open UI that reports back under 64727, and hard failures set failed.
     */
    private class GetAccessTokenGooglePlusTask extends AsyncTask<Void, Void, String> {
		private String name;
		private WeakReference<Activity> weakActivity;
		private String scope;
		private Context ctx;
		private boolean failed;
		public GetAccessTokenGooglePlusTask(WeakReference<Activity> weakActivity, Context ctx, String name, String scope) {
			this.name = name;
			this.weakActivity = weakActivity;
			this.scope = scope;
			this.ctx = ctx;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getOAuthCompleteListener().onStartLoading();
		}
		
		@Override
		protected String doInBackground(Void... args) {
			// A missing name or a collected activity returns null without setting failed, so
			// onPostExecute reports nothing.
			if (name == null)
				return null;
			final Activity activity = weakActivity.get();
			if (activity == null)
				return null;
			try {
				return GoogleAuthUtil.getToken(activity, name, scope);
			} catch (final GooglePlayServicesAvailabilityException playEx) {
		        // Play services problems show an error dialog on the UI thread with request code
		        // 64727, so its result returns through the same onActivityResult branch.
		        activity.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		    			Activity act = weakActivity.get();
	            		if (act == null)
	            			return;
	                    Dialog alert = GooglePlayServicesUtil.getErrorDialog(
	                            playEx.getConnectionStatusCode(),
	                            act,
	                            64727);
		                alert.show();
		            }
		        });
		        return null;
		    } catch (final UserRecoverableAuthException userAuthEx) {
		        // The consent screen is launched under 64727 and is handled by the same branch as
		        // the account picker.
		        activity.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	Activity act = weakActivity.get();
	            		if (act == null)
	            			return;
	            		act.startActivityForResult(userAuthEx.getIntent(), 64727);
		            }
		        });
		        return null;
		    } catch (IOException transientEx) {
		        transientEx.printStackTrace();
		        // Network and auth failures set failed, which onPostExecute reports as -1205.
		        failed = true;
		        return null;
		    } catch (GoogleAuthException authEx) {
		        authEx.printStackTrace();
		        failed = true;
		        return null;
		    }
			catch (RuntimeException e) {
				e.printStackTrace();
				return null;
			}
		}
		@Override
    	protected void onPostExecute(String res) {
			super.onPostExecute(res);
			final OAuthCompleteListener listener = getOAuthCompleteListener();
			try {
				listener.onFinishLoading();
			}
			catch(Exception e) {
			}
			
			// A failed fetch is reported as an error. A null token from a fetch that opened UI
			// ends the flow here, and that UI's result comes back through onActivityResult.
			if (res != null) {
				try {
					// The token is exchanged with the server by AuthenticateWithGooglePlusTask,
					// under the GOOGLE channel.
					new AuthenticateWithGooglePlusTask(ctx, res).execute();
				} catch (Exception e) {
					e.printStackTrace();
					listener.onAuthenError(-1000, "Có lỗi xảy ra. Xin vui lòng thử lại.");
				}
			}
			else if (failed) {
				listener.onAuthenError(-1205, "Không thể đăng nhập Google.");
			}
		}
    }
    
    /**
     * Posts the Google token as access_token under the GOOGLE channel.
     */
    private class AuthenticateWithGooglePlusTask extends AuthenticateTask {
    	private String accessToken;
    	
    	public AuthenticateWithGooglePlusTask(Context context, String accessToken) {
    		super(context, LoginChannel.GOOGLE);
    		this.accessToken = accessToken;
    	}

		@Override
		protected void customizeParam(HttpClientRequest request) {
			request.addParams("access_token", accessToken);
		}
		@Override
		protected String authenticateUrl() {
			return "https://oauth.zaloapp.com/v2/mobile/google"; 
		}
	}
    
    /**
     * Posts the guest device id as zgId; being a guest task, it also stores the returned zgId and
     * certificate flag.
     */
    private class AuthenticateWithGuestTask extends AuthenticateTask {
    	private String deviceId;
    	
    	public AuthenticateWithGuestTask(Context context, String deviceId) {
    		super(context, LoginChannel.GUEST);
    		this.deviceId = deviceId;
    	}
		@Override
		protected void customizeParam(HttpClientRequest request) {
			request.addParams("zgId", deviceId);
		}
		@Override
		protected String authenticateUrl() {
			return "https://oauth.zaloapp.com/v2/mobile/guest"; 
		}
	}
}
