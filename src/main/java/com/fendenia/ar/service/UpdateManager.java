package com.fendenia.ar.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.ar.app.AppConfig;
import com.fendenia.ar.app.AppDialogs;
import com.fendenia.ar.app.UpdateService;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.task.ResultCallback;

import org.apache.commons.lang3.StringUtils;

/**
 * Asks the server for a newer version and offers it. A found update goes out as the update
 * broadcast, which the activity in the foreground (BaseActivity) turns into the update dialog.
 */
public class UpdateManager {

    private static UpdateManager instance;
    private boolean updateNotified;

    private UpdateManager() {
    }

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    public boolean isUpdateNotified() {
        return updateNotified;
    }

    /**
     * An update the user chose to ignore is not offered again, unless the user asked for the check.
     */
    public void checkForUpdate(final Activity activity, final boolean userOriginated) {
        final Context context = activity.getApplicationContext();
        ApiService.getInstance().checkForUpdate(new ResultCallback<UpdateCheckResponse>() {
            @Override
            public void onSuccess(UpdateCheckResponse response) {
                UpdateCheckResponse.UpdateInfo info = response == null ? null : response.getUpdate();
                if (info == null || info.getVersionCode() <= AppConfig.getInstance().getLastInstalledVersion())
                    return;
                UpdateCheckResponse.UpdateInfo ignored = AppConfig.getInstance().getLastIgnoredUpdate();
                if (!userOriginated && ignored != null && ignored.getVersionCode() == info.getVersionCode())
                    return;
                Intent intent = new Intent("com.fendenia.ar.darsyar6.updateBroadcast");
                intent.putExtra("update_info", GsonProvider.getGson().toJson(info));
                intent.putExtra("user_originated", userOriginated);
                context.sendBroadcast(intent);
            }

            @Override
            public void onError(Throwable e, String message) {
                // A failed check is tried again on the next resume.
            }
        });
    }

    /**
     * 'update' downloads the new version through UpdateService; 'later' records it as ignored.
     * markNotified stops the resume checks of this run.
     */
    public void showUpdateDialog(final Activity activity, final UpdateCheckResponse.UpdateInfo info,
                                 boolean markNotified) {
        if (info == null)
            return;
        if (markNotified)
            updateNotified = true;
        String message = activity.getString(R.string.message_update_available, info.getVersionName());
        if (StringUtils.isNotBlank(info.getDescription()))
            message += "\n" + info.getDescription();
        final Context context = activity.getApplicationContext();
        AppDialogs.createConfirmDialog(activity, message, activity.getString(R.string.action_update),
                activity.getString(R.string.action_later), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        if (which == DialogAction.POSITIVE) {
                            startDownload(context, info.getUrl());
                        } else {
                            AppConfig.getInstance().setLastIgnoredUpdate(info);
                        }
                    }
                });
    }

    /**
     * Bound to the application context, so the download outlives the activity.
     */
    private void startDownload(Context context, final String url) {
        context.bindService(new Intent(context, UpdateService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((UpdateService.UpdateBinder) binder).getService().startDownload(url);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
