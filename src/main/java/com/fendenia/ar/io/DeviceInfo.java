package com.fendenia.ar.io;

import android.os.Build;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * Manufacturer and model, e.g. "Samsung SM-G930F"; the manufacturer is not repeated when the
     * model already starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = StringUtils.defaultString(Build.MANUFACTURER);
        String model = StringUtils.defaultString(Build.MODEL);
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return StringUtils.capitalize(model);
        }
        return StringUtils.capitalize(manufacturer) + " " + model;
    }
}
