/*
 * Where login runs: the Zalo app, the web page, or the app with the web page as fallback.
 */
package com.ralravel.zalo.zalosdk.oauth;

public enum LoginVia {
	APP, APP_OR_WEB, WEB
}
