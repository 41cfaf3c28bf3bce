// Stand-in for the store's (Cafe Bazaar's) in-app billing service, bound with the Intent
// "ir.cafebazaar.pardakht.InAppBillingService.BIND": it serves its own details of the app's three
// products and answers unpaid. Only a test's own call to recordPurchase lets one purchase flow pay.
package com.farsitel.bazaar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    /** The store's products: SKU, title, price, description. */
    private static final String[][] PRODUCTS = {
            {"darsyar6_mathematical", "ریاضی ششم", "۱۹۰٬۰۰۰ ریال", "کتاب ریاضی پایه ششم با فیلم‌های آموزشی"},
            {"darsyar6_sciences", "علوم ششم", "۱۷۰٬۰۰۰ ریال", "کتاب علوم پایه ششم با فیلم‌های آموزشی"},
            {"darsyar6_quran", "قرآن ششم", "۹۰٬۰۰۰ ریال", "کتاب قرآن پایه ششم با فیلم‌های آموزشی"},
    };

    private static final Set<String> paidSkus = new HashSet<>();
    /** Purchase JSON of each SKU bought, by SKU. */
    private static final Map<String, String> purchases = new LinkedHashMap<>();

    /** For tests only: the user pays at the next purchase flow of sku. */
    public static synchronized void recordPurchase(String sku) {
        paidSkus.add(sku);
    }

    /** The purchase JSON when the user has paid for sku, else null (unpaid). */
    static synchronized String pay(String packageName, String sku, String developerPayload) {
        if (!paidSkus.remove(sku)) {
            return null;
        }
        // The store signs the purchase data it returns, but this JSON is unsigned:
        // PurchaseActivity hands it back with an empty INAPP_DATA_SIGNATURE.
        String purchase = json("orderId", UUID.randomUUID().toString(), "packageName", packageName,
                "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", developerPayload, "purchaseToken", UUID.randomUUID().toString());
        purchases.put(sku, purchase);
        return purchase;
    }

    private static synchronized ArrayList<String> purchases() {
        return new ArrayList<>(purchases.values());
    }

    private static String json(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return new JSONObject(map).toString();
    }

    private static String[] product(String sku) {
        for (String[] product : PRODUCTS) {
            if (product[0].equals(sku)) {
                return product;
            }
        }
        return null;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                String[] product = product(sku);
                if (product != null) {
                    details.add(json("productId", sku, "type", "inapp", "price", product[2],
                            "title", product[1], "description", product[3]));
                }
            }
            Bundle reply = response(RESULT_OK);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            if (product(sku) == null) {
                return response(RESULT_ITEM_UNAVAILABLE);
            }
            Intent intent = new Intent(BillingService.this, PurchaseActivity.class)
                    .putExtra("packageName", packageName)
                    .putExtra("sku", sku)
                    .putExtra("developerPayload", developerPayload);
            Bundle reply = response(RESULT_OK);
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                                   String continuationToken) {
            Bundle reply = response(RESULT_OK);
            // The reply holds only INAPP_PURCHASE_DATA_LIST, with the latest purchase of each SKU
            // paid for while this process runs, whatever the type, package or continuation token.
            // The store's service also sends INAPP_PURCHASE_ITEM_LIST and
            // INAPP_DATA_SIGNATURE_LIST beside it.
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases());
            return reply;
        }

        private Bundle response(int code) {
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", code);
            return reply;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
