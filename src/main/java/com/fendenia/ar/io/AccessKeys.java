package com.fendenia.ar.io;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The key that tells this installation apart in requests to the server. It is made once, at
 * random, and kept until the app's data is cleared. It grants nothing.
 */
public final class AccessKeys {

    private AccessKeys() {
    }

    public static synchronized String getAccessKey(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("access_keys", Context.MODE_PRIVATE);
        String key = preferences.getString("access_key", null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            preferences.edit().putString("access_key", key).commit();
        }
        return key;
    }
}
