/*
 * A Gson model of the account data that activation, payment and charge-code calls return. It holds
 * the session token that ApiService stores, and canAccess decides product access from the nested
 * subscription block.
 */
package com.fendenia.ar.service;

import com.google.gson.annotations.SerializedName;
import com.fendenia.ar.app.DarsyarProduct;

import org.apache.commons.lang3.ArrayUtils;

import java.util.Date;

public class UserInfo {

    @SerializedName("id")
    private String id;

    @SerializedName("token")
    private String token;

    @SerializedName("username")
    private String username;

    @SerializedName("registered_at")
    private Date registeredAt;

    @SerializedName("subscription_info")
    private SubscriptionInfo subscriptionInfo;

    public String getToken() {
        return token;
    }

    public boolean canAccess(DarsyarProduct product) {
        // False when there is no subscription block. Full access grants every product; otherwise
        // the product's SKU id has to appear in the packets array, and a missing array grants
        // nothing.
        return subscriptionInfo != null && (subscriptionInfo.fullAccess || ArrayUtils.contains(subscriptionInfo.packets, product.getSkuId()));
    }

    private static class SubscriptionInfo {
        @SerializedName("full_access")
        private boolean fullAccess;

        @SerializedName("packets")
        private String[] packets;
    }
}
