/*
 * Holds an access token together with its expiry text, read from a JSON login result.
 */
package com.caldaza.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MobAccessToken {

    private final String token;
    private final String expire;

    public MobAccessToken(String token, String expire) {
        this.token = token;
        this.expire = expire;
    }

    /**
     * Reads the login result the page hands to mobLoginSuccess; a missing token throws.
     */
    public static MobAccessToken parse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // The expiry stays null when "token_expire" is absent, because optString is given null as
        // its fallback.
        return new MobAccessToken(jsonObject.getString("maccess_token"), jsonObject.optString("token_expire", null));
    }

    public String getToken() {
        return token;
    }
}
