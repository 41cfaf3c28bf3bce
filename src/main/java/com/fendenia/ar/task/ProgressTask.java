/*
 * Base for raw-typed AsyncTasks whose background work returns a Result<T>; onPostExecute and
 * onCancelled cast that Object back and route it to handleResult or handleCancelled. The start
 * overloads store an optional ResultCallback, optionally build a progress dialog through
 * AppDialogs, then execute with an empty Void array. handleResult dismisses the dialog and calls
 * onSuccess with the data or onError with the error and message, while cancellation only dismisses
 * the dialog.
 */
package com.fendenia.ar.task;

import android.content.Context;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.ar.app.AppDialogs;

public abstract class ProgressTask<T> extends AsyncTask {

    private MaterialDialog progressDialog;

    private ResultCallback<T> callback;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCancelled(Object result) {

        handleCancelled((Result<T>) result);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result) {

        handleResult((Result<T>) result);
    }

    protected void handleCancelled(Result<T> result) {
        super.onCancelled(result);

        dismissDialog();
    }

    protected void handleResult(Result<T> result) {
        super.onPostExecute(result);

        dismissDialog();

        // With no callback, as in the start overloads that take only a message, the result goes
        // unreported here.
        if (callback != null) {

            if (result.isSuccess()) {
                callback.onSuccess(result.getData());
            }
            else {
                callback.onError(result.getError(), result.getMessage());
            }
        }
    }

    public void start(ResultCallback<T> callback) {

        this.callback = callback;

        // An AsyncTask executes once, so a second start on the same instance throws
        // IllegalStateException.
        execute(new Void[0]);
    }

    public void start(Context context, int messageResId) {

        start(context, context.getString(messageResId));
    }

    public void start(Context context, String message) {

        start(context, message, null);
    }

    public void start(Context context, int messageResId, ResultCallback<T> callback) {

        start(context, context.getString(messageResId), callback);
    }

    public void start(Context context, String message, ResultCallback<T> callback) {

        progressDialog = AppDialogs.createDialogWithMessage(context, message, true);

        this.callback = callback;

        execute(new Void[0]);
    }

    public void start(Context context, String title, String message, ResultCallback<T> callback) {

        progressDialog = AppDialogs.createTitledDialog(context, title, message, true);

        this.callback = callback;

        execute(new Void[0]);
    }

    private void dismissDialog() {

        if (progressDialog != null && progressDialog.isShowing()) {

            progressDialog.dismiss();
            // Clearing the field makes a later dismiss do nothing.
            progressDialog = null;
        }
    }
}
