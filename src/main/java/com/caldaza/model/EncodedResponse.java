/*
 * Gson fills the one "data" field from the server reply, and getDecodedData turns it into text on
 * demand by Base64-decoding it and passing the bytes to EncryptionUtils.
 */
package com.caldaza.model;

import android.util.Base64;

import com.caldaza.utils.EncryptionUtils;
import com.google.gson.annotations.SerializedName;

/**
 * The platform server's envelope: "data" holds the Base64 of the Blowfish-encrypted JSON text.
 */
public class EncodedResponse {

    @SerializedName("data")
    private String data;

    /**
     * The JSON text, or null when "data" is absent or does not decode.
     */
    public String getDecodedData() {
        if (data == null) {
            return null;
        }
        try {
            return EncryptionUtils.decryptionDataBlowfish(Base64.decode(data, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
