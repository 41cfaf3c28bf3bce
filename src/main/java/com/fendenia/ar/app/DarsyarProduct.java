/*
 * Three purchasable products, each tied to one identifier that serves as both its billing SKU and
 * its packet uid. The two static lookups and skuList are the bridge between billing results,
 * downloaded packets and these constants; the lookups return null when nothing matches. Each
 * constant also maps to a list image and a billing cover drawable. skuDetails is mutable state on
 * a shared enum constant, so a value set once is seen by every caller in the process.
 */
package com.fendenia.ar.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.google.gson.annotations.SerializedName;
import com.fendenia.ar.billing.SkuDetails;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.service.packet.Packet;

import java.util.ArrayList;
import java.util.List;

public enum DarsyarProduct {
    DARSYAR_MATHEMATICAL("darsyar6_mathematical"),
    DARSYAR_SCIENCES("darsyar6_sciences"),
    DARSYAR_QURAN("darsyar6_quran");

    /**
     * Both ids are set from the same string, so fromSku and fromPacket resolve the same identifier
     * to the same constant.
     */
    DarsyarProduct(String sku) {
        this.skuId = sku;
        this.packetUid = sku;
    }

    @SerializedName("skuId")
    private String skuId;

    @SerializedName("packetUid")
    private String packetUid;
    /**
     * Null until setSkuDetails is called, and not carried in the constructor or annotated like the
     * two ids.
     */
    private SkuDetails skuDetails;

    public String getSkuId() {
        return skuId;
    }

    public String getPacketUid() {
        return packetUid;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public Drawable getImage(Context context) {
        // Every constant has a case below, so the starting 0 is always replaced before the
        // drawable is loaded.
        int imageRes = 0;
        switch (this) {
            case DARSYAR_MATHEMATICAL:
                imageRes = R.drawable.img_mathematical;
                break;
            case DARSYAR_SCIENCES:
                imageRes = R.drawable.img_sciences;
                break;
            case DARSYAR_QURAN:
                imageRes = R.drawable.img_quran;
                break;
        }
        return ContextCompat.getDrawable(context, imageRes);
    }

    public Drawable getBillingImage(Context context) {
        int imageRes = 0;
        switch (this) {
            case DARSYAR_MATHEMATICAL:
                imageRes = R.drawable.img_mathematical_cover;
                break;
            case DARSYAR_SCIENCES:
                imageRes = R.drawable.img_sciences_cover;
                break;
            case DARSYAR_QURAN:
                imageRes = R.drawable.img_quran_cover;
                break;
        }
        return ContextCompat.getDrawable(context, imageRes);
    }

    public static DarsyarProduct fromPacket(Packet packet) {
        for (DarsyarProduct product : values()) {
            // The packet's uid is the receiver of equals, so a packet whose uid is null throws
            // instead of returning null.
            if (packet.getPacketUid().equals(product.getPacketUid())) {
                return product;
            }
        }
        return null;
    }

    public static DarsyarProduct fromSku(String sku) {
        for (DarsyarProduct product : DarsyarProduct.values()) {
            // The constant's non-null id is the receiver, so a null sku simply matches nothing;
            // for example, fromSku("darsyar6_quran") returns DARSYAR_QURAN.
            if (product.getSkuId().equals(sku)) {
                return product;
            }
        }

        return null;
    }

    public static List<String> skuList() {
        // A new list is built on each call, in declaration order.
        List<String> list = new ArrayList<>();
        for (DarsyarProduct product : DarsyarProduct.values()) {
            list.add(product.getSkuId());
        }

        return list;
    }
}
