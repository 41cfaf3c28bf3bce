package com.fendenia.ar.service;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to an activation code request: the number the code went to and how many
 * seconds it stays valid. systemTime is the device time at which the answer arrived.
 */
public class ActivationCodeInfo {

    @SerializedName("mobile")
    private String mobile;

    @SerializedName("expires_in")
    private int expiresIn;

    @SerializedName("system_time")
    private long systemTime;

    public void setSystemTime(long systemTime) {
        this.systemTime = systemTime;
    }
}
