/*
 * Holds one purchase as received and reads its product id and token out of the JSON text each time
 * they are asked for.
 */
package com.caldaza.utils.iab;

import org.json.JSONObject;

/**
 * One purchase as the billing service gave it: its JSON text and signature.
 */
public class Purchase {

    private final String itemType;
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String originalJson, String signature) {
        this.itemType = itemType;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    String getSku() {
        return field("productId");
    }

    String getToken() {
        return field("purchaseToken");
    }

    /**
     * Parses originalJson anew on every call. A missing field, or text that is not valid JSON,
     * gives null, so getSku and getToken can both return null.
     */
    private String field(String name) {
        try {
            return new JSONObject(originalJson).optString(name, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
