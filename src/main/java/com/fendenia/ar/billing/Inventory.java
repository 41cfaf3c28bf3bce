package com.fendenia.ar.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What one inventory query found: the user's purchases and, when asked for, the products' details,
 * both by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    /** Null when the store gave no details for sku. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
