/*
 * Gson maps the served game settings into this class. Since the field initializer runs through the
 * implicit constructor, an absent "google_iab" leaves an empty config with a null hashkey, and an
 * absent "time_session" leaves 0.
 */
package com.caldaza.model;

import com.google.gson.annotations.SerializedName;

/**
 * The game's settings served before login.
 */
public class Game {

    /** Minutes a session stays alive after the game is left. */
    @SerializedName("time_session")
    private int timeSession;

    @SerializedName("google_iab")
    private GoogleIABConfig googleIAB = new GoogleIABConfig();

    public int getTimeSession() {
        return timeSession;
    }

    public GoogleIABConfig getGoogleIAB() {
        return googleIAB;
    }

    public static class GoogleIABConfig {

        /** Base64 RSA public key of the game's in-app products. */
        @SerializedName("hashkey")
        private String hashkey;

        public String getHashkey() {
            return hashkey;
        }
    }
}
