package com.fendenia.ar.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The one Gson of the app. Dates travel in the server's format, e.g. "2017-05-21 14:03:00".
 */
public class GsonProvider {

    private static final Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    public static Gson getGson() {
        return gson;
    }
}
