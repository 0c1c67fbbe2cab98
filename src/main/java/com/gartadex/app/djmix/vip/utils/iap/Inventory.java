/*
 * Holds two maps keyed by product id, one for SKU details and one for purchases. Code in the same
 * package fills them through addSkuDetails and addPurchase, and callers read entries back by id.
 * Getters return null for ids never added, and a second add with the same id replaces the first.
 */
package com.gartadex.app.djmix.vip.utils.iap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchases.
 * <p>
 * Purchase SKU details can be retrieved by their product id and corresponding {@link Purchase} via the following methods:
 * {@link #getSkuDetails(String)} and {@link #getPurchase(String)} respectively.
 */
public class Inventory {

    Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    Inventory() {}

    /**
     * Returns the {@link SkuDetails} for a given product id in this inventory or <code>null</code> if the product was not tracked by the inventory object.
     *
     * @param sku the unique product identifier of the in-app product.
     * @return the {@link SkuDetails} if available or <code>null</code> otherwise.
     */
    public SkuDetails getSkuDetails(final String sku) {
        return skuMap.get(sku);
    }

    /**
     * Returns a purchase for a given product id in this inventory.
     *
     * @param sku the unique product identifier of the in-app product.
     * @return the purchase if it was returned or <code>null</code> otherwise.
     */
    public Purchase getPurchase(final String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * Returns a list of all owned product IDs of a given type.
     */
    List<String> getAllOwnedSkus(final String itemType) {
        List<String> result = new ArrayList<String>();
        // Scans every stored purchase and keeps those whose item type equals itemType exactly; the
        // list comes back in no set order and is empty when none match.
        for (Purchase p : purchaseMap.values())
            if (p.getItemType().equals(itemType))
                result.add(p.getSku());

        return result;
    }

    /**
     * Keyed by d.getSku(), so details for an id already present overwrite the earlier entry.
     */
    void addSkuDetails(final SkuDetails d) {
        skuMap.put(d.getSku(), d);
    }

    void addPurchase(final Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }
}
