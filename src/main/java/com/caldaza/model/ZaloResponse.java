/*
 * Carries the code-exchange answer, whose data field is itself JSON text still to be parsed.
 */
package com.caldaza.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the Zalo code exchange: "data" is the login result as JSON text.
 */
public class ZaloResponse {

    @SerializedName("data")
    private String data;

    public String getData() {
        return data;
    }
}
