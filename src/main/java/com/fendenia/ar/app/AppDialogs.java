/*
 * Static helpers that build and immediately show MaterialDialogs with one shared look. Content
 * gravity is START from API 17 onward and END before it, and the default typeface is used for both
 * title and content. The variants that take a resource id resolve the string and delegate to the
 * CharSequence version. Each helper returns the dialog it has already shown. The permission dialog
 * links the OK and Cancel buttons to a Dexter PermissionToken.
 */
package com.fendenia.ar.app;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.io.ViewUtils;
import com.karumi.dexter.PermissionToken;

public class AppDialogs {
    // Default Button click listener
    private static MaterialDialog.SingleButtonCallback defaultCallback = new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            dialog.dismiss();
        }
    };

    /**
     * JELLY_BEAN_MR1 is API 17. This check picks the content gravity used by every builder below.
     */
    public static boolean isJellyBeanMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static MaterialDialog createDialog(Context context,
                                                                int messageRes, boolean indeterminate) {
        String message = context.getString(messageRes);
        // Same dialog as createDialogWithMessage, built from a string resource.
        return createDialogWithMessage(context, message, indeterminate);
    }

    public static MaterialDialog createDialogWithMessage(Context context,
                                                                           CharSequence message, boolean indeterminate) {
        // This chain matches createTitledDialog except for the .title(title) call. Keep the two in
        // step when changing one.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context).content(message)
                .contentGravity(
                        isJellyBeanMr1OrLater() ? GravityEnum.START
                                : GravityEnum.END)
                .typeface(ViewUtils.getDefaultTypeface(),
                        ViewUtils.getDefaultTypeface())
                .progress(indeterminate, 100).cancelable(false);
        // cancelable(false) stops back presses and outside touches from closing it, so the caller
        // must dismiss it, as MarketBilling.disconnect does.
        return builder.show();
    }

    public static MaterialDialog createTitledDialog(Context context,
                                                                      CharSequence title, CharSequence message, boolean indeterminate) {
        // With indeterminate false, progress(false, 100) shows a determinate bar with a maximum of
        // 100, which the caller advances.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context).title(title).content(message)
                .contentGravity(
                        isJellyBeanMr1OrLater() ? GravityEnum.START
                                : GravityEnum.END)
                .typeface(ViewUtils.getDefaultTypeface(),
                        ViewUtils.getDefaultTypeface())
                .progress(indeterminate, 100).cancelable(false);
        return builder.show();
    }

    public static MaterialDialog createCallbackDialog(
            Context context,
            int messageRes, boolean indeterminate, MaterialDialog.SingleButtonCallback callback) {
        String message = context.getString(messageRes);
        // Resolves the resource and shows the cancellable progress dialog, whose Cancel button
        // runs callback.
        return createCallbackDialogWithMessage(context, message, indeterminate, callback);
    }

    public static MaterialDialog createCallbackDialogWithMessage(
            Context context,
            CharSequence message, boolean indeterminate, MaterialDialog.SingleButtonCallback callback) {
        // This passes 0 where the other progress dialogs pass 100 to .progress(indeterminate, ...), and
        // it adds R.string.cancel with callback.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context).content(message)
                .contentGravity(
                        isJellyBeanMr1OrLater() ? GravityEnum.START
                                : GravityEnum.END)
                .typeface(ViewUtils.getDefaultTypeface(),
                        ViewUtils.getDefaultTypeface())
                .progress(indeterminate, 0).cancelable(false).negativeText(R.string.cancel)
                .onNegative(callback);

        return builder.show();
    }

    public static MaterialDialog createOkDialog(Context context,
                                                                  CharSequence message, MaterialDialog.SingleButtonCallback callback) {
        // Shows a single OK button whose click runs callback. Since the dialog is not cancelable,
        // that button is the user's only way to close it.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context).content(message)
                .contentGravity(
                        isJellyBeanMr1OrLater() ? GravityEnum.START
                                : GravityEnum.END)
                .typeface(ViewUtils.getDefaultTypeface(),
                        ViewUtils.getDefaultTypeface())
                .positiveText(R.string.ok)
                .onPositive(callback).cancelable(false);
        return builder.show();
    }

    public static MaterialDialog createOkCancelDialogRes(Context context,
                                                                     @StringRes int messageRes, MaterialDialog.SingleButtonCallback callback) {
        // Resolves the message resource, then shows the OK/Cancel pair.
        return createOkCancelDialog(context, context.getString(messageRes), callback);
    }

    public static MaterialDialog createOkCancelDialog(Context context,
                                                                        CharSequence message, MaterialDialog.SingleButtonCallback callback) {
        String ok = context.getString(R.string.ok);
        String cancel = context.getString(R.string.cancel);
        // The button labels come from R.string.ok and R.string.cancel.
        return createConfirmDialog(context, message, ok, cancel, callback);
    }

    public static MaterialDialog createConfirmDialog(Context context,
                                                                       CharSequence message, CharSequence positive, CharSequence negative,
                                                                       MaterialDialog.SingleButtonCallback callback) {
        // One callback serves both buttons, so it must check DialogAction to tell OK from Cancel.
        // cancelable is not set here, so the library default applies.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context).content(message)
                .contentGravity(
                        isJellyBeanMr1OrLater() ? GravityEnum.START
                                : GravityEnum.END)
                .typeface(ViewUtils.getDefaultTypeface(),
                        ViewUtils.getDefaultTypeface())
                .positiveText(positive)
                .onPositive(callback)
                .negativeText(negative)
                .onNegative(callback);
        return builder.show();
    }

    /**
     * This delegates to createRetryDialog, so the labels are retry and cancel.
     */
    public static MaterialDialog createRetryDialogRes(Context context,
                                                                           @StringRes int messageRes, MaterialDialog.SingleButtonCallback callback) {
        String message = context.getString(messageRes);
        return createRetryDialog(context, message, callback);
    }

    public static MaterialDialog createRetryDialog(Context context,
                                                                     CharSequence message, MaterialDialog.SingleButtonCallback callback) {
        // Both buttons share callback, and POSITIVE means retry. The dialog cannot be dismissed by
        // back or outside touch.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context).content(message)
                .contentGravity(
                        isJellyBeanMr1OrLater() ? GravityEnum.START
                                : GravityEnum.END)
                .typeface(ViewUtils.getDefaultTypeface(),
                        ViewUtils.getDefaultTypeface())
                .positiveText(R.string.retry)
                .onPositive(callback)
                .negativeText(R.string.cancel)
                .onNegative(callback)
                .cancelable(false);
        return builder.show();
    }

    public static MaterialDialog createPermissionDialog(Context context, final PermissionToken token,
                                                                          @StringRes int messageRes) {
        // The permission request is resolved with the token: OK continues it and Cancel cancels
        // it.
        return createOkCancelDialogRes(context, messageRes, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                switch (action) {
                    case POSITIVE:
                        token.continuePermissionRequest();
                        break;
                    case NEGATIVE:
                        token.cancelPermissionRequest();
                        break;
                    // No neutral button is added, so this branch does nothing.
                    default:
                }
            }
        });
    }

    public static void killCurrentProcess() {
        // Ends this app's own process at once, with no further lifecycle callbacks.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
