package com.fendenia.ar.app;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.io.ViewUtils;
import com.karumi.dexter.PermissionToken;

/**
 * Static factories for dialogs that share the default typeface and the same alignment rule.
 */
public class AppDialogs {
    // Default Button click listener
    private static com.afollestad.materialdialogs.f.j defaultCallback = new com.afollestad.materialdialogs.f.j() {
        @Override
        public void a(@NonNull com.afollestad.materialdialogs.f dialog, @NonNull com.afollestad.materialdialogs.b_2 which) {
            dialog.dismiss();
        }
    };

    /**
     * API 17 or later gets START alignment, earlier versions END.
     */
    public static boolean isJellyBeanMr1OrLater() {
        return Build.VERSION.SDK_INT >= 17;
    }

    /**
     * Resolves the string resource and delegates, so messageRes must be a string id.
     */
    public static com.afollestad.materialdialogs.f createDialog(Context context,
                                                                int messageRes, boolean indeterminate) {
        String message = context.getString(messageRes);
        return createDialogWithMessage(context, message, indeterminate);
    }

    public static com.afollestad.materialdialogs.f createDialogWithMessage(Context context,
                                                                           CharSequence message, boolean indeterminate) {
        // This chain matches createTitledDialog except for the .a(title) call. Keep the two in
        // step when changing one.
        com.afollestad.materialdialogs.f.a_2 builder = new com.afollestad.materialdialogs.f.a_2(context).b(message)
                .a(
                        isJellyBeanMr1OrLater() ? com.afollestad.materialdialogs.e.START
                                : com.afollestad.materialdialogs.e.END)
                .a(ViewUtils.getDefaultTypeface(),
                        ViewUtils.getDefaultTypeface())
                .a(indeterminate, 100).a(false);
        return builder.c();
    }

    public static com.afollestad.materialdialogs.f createTitledDialog(Context context,
                                                                      CharSequence title, CharSequence message, boolean indeterminate) {
        com.afollestad.materialdialogs.f.a_2 builder = new com.afollestad.materialdialogs.f.a_2(context).a(title).b(message)
                .a(
                        isJellyBeanMr1OrLater() ? com.afollestad.materialdialogs.e.START
                                : com.afollestad.materialdialogs.e.END)
                .a(ViewUtils.getDefaultTypeface(),
                        ViewUtils.getDefaultTypeface())
                .a(indeterminate, 100).a(false);
        return builder.c();
    }

    public static com.afollestad.materialdialogs.f createCallbackDialog(
            Context context,
            int messageRes, boolean indeterminate, com.afollestad.materialdialogs.f.j callback) {
        String message = context.getString(messageRes);
        return createCallbackDialogWithMessage(context, message, indeterminate, callback);
    }

    public static com.afollestad.materialdialogs.f createCallbackDialogWithMessage(
            Context context,
            CharSequence message, boolean indeterminate, com.afollestad.materialdialogs.f.j callback) {
        // This passes 0 where the other progress dialogs pass 100 to .a(indeterminate, ...), and
        // it adds R.string.cancel with callback.
        com.afollestad.materialdialogs.f.a_2 builder = new com.afollestad.materialdialogs.f.a_2(context).b(message)
                .a(
                        isJellyBeanMr1OrLater() ? com.afollestad.materialdialogs.e.START
                                : com.afollestad.materialdialogs.e.END)
                .a(ViewUtils.getDefaultTypeface(),
                        ViewUtils.getDefaultTypeface())
                .a(indeterminate, 0).a(false).b(R.string.cancel)
                .b(callback);

        return builder.c();
    }

    public static com.afollestad.materialdialogs.f createOkDialog(Context context,
                                                                  CharSequence message, com.afollestad.materialdialogs.f.j callback) {
        com.afollestad.materialdialogs.f.a_2 builder = new com.afollestad.materialdialogs.f.a_2(context).b(message)
                .a(
                        isJellyBeanMr1OrLater() ? com.afollestad.materialdialogs.e.START
                                : com.afollestad.materialdialogs.e.END)
                .a(ViewUtils.getDefaultTypeface(),
                        ViewUtils.getDefaultTypeface())
                .a(R.string.ok)
                .a(callback).a(false);
        return builder.c();
    }

    /**
     * This goes through createOkCancelDialog, so the dialog carries both ok and cancel labels,
     * both wired to callback. createPermissionDialog relies on this for its NEGATIVE case.
     */
    public static com.afollestad.materialdialogs.f createOkDialogRes(Context context,
                                                                     @StringRes int messageRes, com.afollestad.materialdialogs.f.j callback) {
        return createOkCancelDialog(context, context.getString(messageRes), callback);
    }

    public static com.afollestad.materialdialogs.f createOkCancelDialog(Context context,
                                                                        CharSequence message, com.afollestad.materialdialogs.f.j callback) {
        String ok = context.getString(R.string.ok);
        String cancel = context.getString(R.string.cancel);
        return createConfirmDialog(context, message, ok, cancel, callback);
    }

    /**
     * One callback receives both the positive and negative actions, so callers must switch on the
     * action they get.
     */
    public static com.afollestad.materialdialogs.f createConfirmDialog(Context context,
                                                                       CharSequence message, CharSequence positive, CharSequence negative,
                                                                       com.afollestad.materialdialogs.f.j callback) {
        com.afollestad.materialdialogs.f.a_2 builder = new com.afollestad.materialdialogs.f.a_2(context).b(message)
                .a(
                        isJellyBeanMr1OrLater() ? com.afollestad.materialdialogs.e.START
                                : com.afollestad.materialdialogs.e.END)
                .a(ViewUtils.getDefaultTypeface(),
                        ViewUtils.getDefaultTypeface())
                .c(positive)
                .a(callback)
                .d(negative)
                .b(callback);
        return builder.c();
    }

    /**
     * This delegates to createRetryDialog, so the labels are retry and cancel, not ok and cancel.
     */
    public static com.afollestad.materialdialogs.f createOkCancelDialogRes(Context context,
                                                                           @StringRes int messageRes, com.afollestad.materialdialogs.f.j callback) {
        String message = context.getString(messageRes);
        return createRetryDialog(context, message, callback);
    }

    public static com.afollestad.materialdialogs.f createRetryDialog(Context context,
                                                                     CharSequence message, com.afollestad.materialdialogs.f.j callback) {
        com.afollestad.materialdialogs.f.a_2 builder = new com.afollestad.materialdialogs.f.a_2(context).b(message)
                .a(
                        isJellyBeanMr1OrLater() ? com.afollestad.materialdialogs.e.START
                                : com.afollestad.materialdialogs.e.END)
                .a(ViewUtils.getDefaultTypeface(),
                        ViewUtils.getDefaultTypeface())
                .a(R.string.retry)
                .a(callback)
                .b(R.string.cancel)
                .b(callback)
                .a(false);
        return builder.c();
    }

    /**
     * POSITIVE continues the permission request and NEGATIVE cancels it. Any other action leaves
     * the token unanswered.
     */
    public static com.afollestad.materialdialogs.f createPermissionDialog(Context context, final PermissionToken token,
                                                                          @StringRes int messageRes) {
        return createOkDialogRes(context, messageRes, new com.afollestad.materialdialogs.f.j() {
            @Override
            public void a(@NonNull com.afollestad.materialdialogs.f dialog, @NonNull com.afollestad.materialdialogs.b_2 action) {
                switch (action) {
                    case POSITIVE:
                        token.continuePermissionRequest();
                        break;
                    case NEGATIVE:
                        token.cancelPermissionRequest();
                        break;
                    default:
                }
            }
        });
    }

    /**
     * Ends the process at once, and no further lifecycle callbacks run.
     */
    public static void killCurrentProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
