package com.lanravik.diamonds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the purchase JSON it signed, the signature, and
 * the item id and purchase token read from the JSON.
 */
final class Purchase {
    final String itemType;
    final String json;
    final String signature;
    final String sku;
    final String token;

    /**
     * Malformed JSON throws, so a Purchase always has parsed data.
     */
    Purchase(String itemType, String json, String signature) throws JSONException {
        JSONObject data = new JSONObject(json);
        this.itemType = itemType;
        this.json = json;
        this.signature = signature;
        // optString gives "" for a missing key, so sku and token are never null.
        this.sku = data.optString("productId");
        this.token = data.optString("purchaseToken");
    }
}
