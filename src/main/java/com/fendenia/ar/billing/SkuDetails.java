package com.fendenia.ar.billing;

/**
 * A product's details as the store gives them; Gson reads it from the store's JSON.
 */
public class SkuDetails {
    private String productId;
    private String type;
    private String price;
    private String title;
    private String description;

    String getSku() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
