/*
 * Holds a login reply read from JSON through Gson field-name annotations: an error code, a
 * message, and a token string with its expiry text, which getAccessToken pairs into a
 * MobAccessToken.
 */
package com.caldaza.model;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {
    @SerializedName("error")
    private int error;

    @SerializedName("message")
    private String message;

    @SerializedName("maccess_token")
    private String accessTokenValue;

    @SerializedName("token_expire")
    private String tokenExpire;

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Builds a fresh MobAccessToken from the two stored fields on every call, so setter changes
     * show up in the next result.
     */
    public MobAccessToken getAccessToken() {
        return new MobAccessToken(accessTokenValue, tokenExpire);
    }

    public String getAccessTokenValue() {
        return accessTokenValue;
    }

    public void setAccessTokenValue(String accessTokenValue) {
        this.accessTokenValue = accessTokenValue;
    }

    public String getTokenExpire() {
        return tokenExpire;
    }

    public void setTokenExpire(String tokenExpire) {
        this.tokenExpire = tokenExpire;
    }
}
