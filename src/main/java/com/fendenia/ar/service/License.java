package com.fendenia.ar.service;

import com.google.gson.annotations.SerializedName;

/**
 * A license as the license server issues it. DEFAULT stands for "none issued yet": it carries no
 * key.
 */
public class License {

    public static final License DEFAULT = new License();

    @SerializedName("id")
    private int id;

    @SerializedName("license_key")
    private String licenseKey = "";

    public int getId() {
        return id;
    }

    public String getLicenseKey() {
        return licenseKey;
    }
}
