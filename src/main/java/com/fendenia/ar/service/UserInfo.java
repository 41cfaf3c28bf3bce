package com.fendenia.ar.service;

import com.d.a.a.c;
import com.fendenia.ar.app.Product;

import org.a.a.b.a_2;

import java.util.Date;

public class UserInfo {

    @c(a = "id")
    private String id;

    @c(a = "token")
    private String token;

    @c(a = "username")
    private String username;

    @c(a = "registered_at")
    private Date registeredAt;

    @c(a = "subscription_info")
    private SubscriptionInfo subscriptionInfo;

    public String getToken() {
        return token;
    }

    /**
     * Requires subscription info. Full access grants every product; otherwise the result depends
     * on the packets list and the product's SKU id.
     */
    public boolean canAccess(Product product) {
        return subscriptionInfo != null && (subscriptionInfo.fullAccess || a_2.b(subscriptionInfo.packets, product.getSkuId()));
    }

    private static class SubscriptionInfo {
        @c(a = "full_access")
        private boolean fullAccess;

        @c(a = "packets")
        private String[] packets;
    }
}
