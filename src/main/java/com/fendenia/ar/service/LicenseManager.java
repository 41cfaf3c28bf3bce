/*
 * A singleton that refreshes the app's license from the server and, when it is given an error,
 * asks the user whether to retry or quit. checkLicense is the entry point. With no error it starts
 * a LicenseUpdateTask without any progress display; with error text it shows an OK/Cancel dialog.
 * The dialog's positive button reruns the task with a progress display. The task calls
 * ApiService.requestLicense, which stores the new license and posts the outcome on the EventBus.
 * The licenseTask and dialog fields are the shared state that stops updates and dialogs from
 * overlapping.
 */
package com.fendenia.ar.service;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.ar.app.AppDialogs;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.task.ProgressTask;
import com.fendenia.ar.task.Result;

import org.apache.commons.lang3.StringUtils;

public class LicenseManager {

    private static LicenseManager instance;
    /**
     * The most recent update task; null before the first update. Its status decides whether a new
     * update may start.
     */
    private LicenseUpdateTask licenseTask;
    /**
     * The last failure dialog; while it is showing, checkLicense returns at once.
     */
    private MaterialDialog dialog;

    private LicenseManager() {
    }

    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    /**
     * Starts no update while one is pending or running, and does nothing while the failure dialog
     * is showing. When the dialog is shown, the error text is appended to the failure message.
     */
    public void checkLicense(final Context context, CharSequence error) {
        // The running-task guard applies only to calls without an error, so an error report still
        // shows the dialog while an update is in progress.
        if (StringUtils.isEmpty(error) && licenseTask != null && licenseTask.getStatus() != AsyncTask.Status.FINISHED)
            return;
        if (dialog != null && dialog.isShowing())
            return;

        if (StringUtils.isEmpty(error)) {
            startUpdate(context, false);
        } else {
            // The failure message resource and the error text are joined by a newline.
            dialog = AppDialogs.createOkCancelDialog(context,context.getResources().getString(R.string.message_licnese_update_failed)+"\n"+error,
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Positive starts a new update with a progress display. Negative calls
                            // AppDialogs.killCurrentProcess.
                            dialog.dismiss();
                            switch (which) {
                                case POSITIVE:
                                    startUpdate(context, true);
                                    break;
                                case NEGATIVE:
                                    AppDialogs.killCurrentProcess();
                                    break;
                            }
                        }
                    });
        }
    }

    private void startUpdate(final Context context, boolean showProgress) {
        // Each start replaces the tracked task, so the guard in checkLicense always looks at the
        // newest one.
        licenseTask = new LicenseUpdateTask();
        if (showProgress) {
            licenseTask.start(context, R.string.message_updating_license);
        } else {
            // Without progress the task runs through plain AsyncTask.execute with no arguments.
            licenseTask.execute();
        }
    }

    //////////////////////////////////////////////////////////
    //region Fetch License from server
    private static class LicenseUpdateTask extends ProgressTask<License> {

        @Override
        protected Result<License> doInBackground(Object[] params) {
            return fetchLicense(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Result<License> fetchLicense(Object... params) {
            //region Api Stuff
            ApiService api = ApiService.getInstance();
            // Blocking network call, run here on the task's background thread.
            Result<License> result = api.requestLicense();
            //endregion

            return result;
        }
    }
//endregion
}
