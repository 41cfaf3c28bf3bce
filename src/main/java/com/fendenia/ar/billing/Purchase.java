package com.fendenia.ar.billing;

/**
 * One purchase as the store reports it; Gson reads it from the store's purchase JSON and writes it
 * back under the same field names (the server reads "orderId").
 */
public class Purchase {
    private String orderId;
    private String packageName;
    private String productId;
    private long purchaseTime;
    private int purchaseState;
    private String developerPayload;
    private String purchaseToken;

    public String getSku() {
        return productId;
    }
}
