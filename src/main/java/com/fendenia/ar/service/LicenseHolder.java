package com.fendenia.ar.service;

/**
 * Event posted on the EventBus when a new license has been stored.
 */
public class LicenseHolder {

    private final License license;

    public LicenseHolder(License license) {
        this.license = license;
    }
}
