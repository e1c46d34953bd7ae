/*
 * Plain holder of a login's result. Only uId and oauthCode have getters; the other fields can be
 * set but not read back through this class.
 */
package com.ralravel.zalo.zalosdk.oauth;

/**
 * A finished login: who logged in, the OAuth code and through which channel.
 */
public class OauthResponse {
	private long uId;
	private String oauthCode;
	private LoginChannel channel;
	private String socialId;
	private boolean register;
	private String facebookAccessToken;
	private long facebookExpireTime;

	/**
	 * Leaves uId at 0 and every reference field null until the setters fill them.
	 */
	public OauthResponse() {
	}

	/**
	 * Sets the three core fields; socialId, register and the Facebook fields keep their defaults.
	 */
	public OauthResponse(long uId, String oauthCode, LoginChannel channel) {
		this.uId = uId;
		this.oauthCode = oauthCode;
		this.channel = channel;
	}

	public long getuId() {
		return uId;
	}

	public void setuId(long uId) {
		this.uId = uId;
	}

	public String getOauthCode() {
		return oauthCode;
	}

	public void setOauthCode(String oauthCode) {
		this.oauthCode = oauthCode;
	}

	public void setChannel(LoginChannel channel) {
		this.channel = channel;
	}

	public void setSocialId(String socialId) {
		this.socialId = socialId;
	}

	public void setRegister(boolean register) {
		this.register = register;
	}

	public void setFacebookAccessToken(String facebookAccessToken) {
		this.facebookAccessToken = facebookAccessToken;
	}

	public void setFacebookExpireTime(long facebookExpireTime) {
		this.facebookExpireTime = facebookExpireTime;
	}
}
