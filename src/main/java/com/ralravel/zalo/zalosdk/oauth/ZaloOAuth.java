/*
 * Null until it is assigned; because it is public and not final, any caller may replace it.
 */
package com.ralravel.zalo.zalosdk.oauth;

/**
 * The older name of ZaloSDK.Instance; ZaloSDKApplication sets it at app start.
 */
public class ZaloOAuth {
	public static ZaloSDK Instance;
}
