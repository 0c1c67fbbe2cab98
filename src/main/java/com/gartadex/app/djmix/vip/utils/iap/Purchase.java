/*
 * Parses one purchase record from the store's JSON once, in the constructor, into immutable
 * fields. The raw JSON and signature are kept unchanged alongside them, so a caller can check or
 * pass on the exact text. Malformed JSON throws JSONException and no object is made, while
 * well-formed JSON with missing keys still succeeds.
 */
package com.gartadex.app.djmix.vip.utils.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the item type ("inapp" or "subs"), the purchase data
 * JSON and its signature.
 */
public class Purchase {
    private final String itemType;
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    /**
     * Kept exactly as given and never rebuilt from the parsed fields, so any check over the
     * signature runs against the same text that was signed.
     */
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // optString, optLong and optInt never throw on a missing key; they give an empty string or
        // 0 instead, so JSON without purchaseTime yields 0.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.orderId = json.optString("orderId");
        this.packageName = json.optString("packageName");
        // The store calls the product id productId; here it is exposed as sku.
        this.sku = json.optString("productId");
        this.purchaseTime = json.optLong("purchaseTime");
        this.purchaseState = json.optInt("purchaseState");
        this.developerPayload = json.optString("developerPayload");
        this.token = json.optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /** 0 = purchased, 1 = cancelled, 2 = refunded. */
    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
