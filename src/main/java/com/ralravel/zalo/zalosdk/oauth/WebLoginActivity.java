/*
 * onCreate builds the login URL from the app id, package name, signing-key hash, SDK version and
 * register flag, loads it in a WebView with JavaScript enabled, and watches each navigation. When
 * a URL starts with CALLBACK, finishWithResult copies its query into the result intent with
 * RESULT_OK and closes the activity.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralravel.zalo.zalosdk.core.helper.AppInfo;

/**
 * Shows the web login page. The page ends at CALLBACK, whose query (error, uid, code, isRegister,
 * data) becomes this activity's result. Leaving with back gives no result.
 */
public class WebLoginActivity extends Activity {
	static final String LOGIN_URL = "https://oauth.zaloapp.com/v2/mobile/web-login";
	static final String CALLBACK = "zalosdk://oauth";

	public static Intent newIntent(Context context, boolean isRegister) {
		return new Intent(context, WebLoginActivity.class).putExtra("isRegister", isRegister);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the page itself.
				if (!url.startsWith(CALLBACK))
					return false;
				finishWithResult(Uri.parse(url));
				return true;
			}
		});
		setContentView(webView);

		// reg is "1" or "0" from the isRegister extra, and "0" when the intent lacks that extra;
		// sign_key is empty when AppInfo cannot read the certificate.
		webView.loadUrl(Uri.parse(LOGIN_URL).buildUpon()
				.appendQueryParameter("app_id", String.valueOf(ZaloSDKApplication.appID))
				.appendQueryParameter("pkg_name", AppInfo.getPackageName(this))
				.appendQueryParameter("sign_key", AppInfo.getApplicationHashKey(this))
				.appendQueryParameter("version", ZaloSDK.Instance.getVersion())
				.appendQueryParameter("frm", "sdk")
				.appendQueryParameter("reg", getIntent().getBooleanExtra("isRegister", false) ? "1" : "0")
				.build().toString());
	}

	private void finishWithResult(Uri callback) {
		String uid = callback.getQueryParameter("uid");
		Intent data = new Intent();
		data.putExtra("error", Integer.parseInt(callback.getQueryParameter("error")));
		data.putExtra("uid", uid == null ? 0 : Long.parseLong(uid));
		data.putExtra("code", callback.getQueryParameter("code"));
		// Any isRegister value other than "1", including a missing one, gives false.
		data.putExtra("isRegister", "1".equals(callback.getQueryParameter("isRegister")));
		data.putExtra("data", callback.getQueryParameter("data"));
		setResult(RESULT_OK, data);
		finish();
	}
}
