/*
 * Receives a broadcast carrying update info as JSON in the "update_info" extra and, when the
 * context it is given is an Activity, shows the update dialog through UpdateManager. Any failure
 * while reading or showing is swallowed.
 */
package com.fendenia.ar.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fendenia.ar.service.GsonProvider;
import com.fendenia.ar.service.UpdateManager;
import com.fendenia.ar.service.UpdateCheckResponse.UpdateInfo;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateInfo update;
        boolean userOriginated;
        try {
            update = GsonProvider.getGson().fromJson(intent.getStringExtra("update_info"), UpdateInfo.class);
            userOriginated = intent.getBooleanExtra("user_originated", false);
            // The dialog needs an Activity, so it only appears when the context passed in is one,
            // as when the receiver is registered from an Activity.
            if (context instanceof Activity) {
                UpdateManager.getInstance().showUpdateDialog((Activity) context, update, true);
            }
        } catch (Exception e) {
            // Unreadable update info is ignored.
        }
    }
}
