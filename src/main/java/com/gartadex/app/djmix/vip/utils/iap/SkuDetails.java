/*
 * Parses the store's JSON description of one product in the constructor into immutable text fields
 * and keeps the raw JSON for toString. Malformed JSON throws JSONException, and missing keys give
 * empty strings.
 */
package com.gartadex.app.djmix.vip.utils.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's description of one product: id, type, price text, title and description.
 */
public class SkuDetails {
    /**
     * Supplied by the caller and kept apart from type, which is read from the JSON's own type key;
     * the two are never compared.
     */
    private final String itemType;
    private final String sku;
    private final String type;
    private final String price;
    private final String title;
    private final String description;
    private final String json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        this.sku = o.optString("productId");
        this.type = o.optString("type");
        // price is the store's text as sent, not a number, so it can be displayed as is.
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
