/*
 * Gson fills this from the data of the update check reply, then UpdateManager reads the nested
 * UpdateInfo and also sends it on, as JSON, in the update broadcast.
 */
package com.fendenia.ar.service;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to an update check: the newest version when it is newer than the caller's.
 */
public class UpdateCheckResponse {

    @SerializedName("update")
    private UpdateInfo update;

    /**
     * Null when the reply had no "update" key; UpdateManager then offers nothing.
     */
    public UpdateInfo getUpdate() {
        return update;
    }

    public static class UpdateInfo {

        @SerializedName("version_code")
        private int versionCode;

        @SerializedName("version_name")
        private String versionName;

        @SerializedName("url")
        private String url;

        @SerializedName("description")
        private String description;

        /**
         * UpdateManager offers the update only when this is above the last installed version code,
         * and skips it on an automatic check when it equals the code of the last ignored update.
         */
        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public String getUrl() {
            return url;
        }

        public String getDescription() {
            return description;
        }
    }
}
