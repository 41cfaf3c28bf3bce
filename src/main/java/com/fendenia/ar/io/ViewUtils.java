package com.fendenia.ar.io;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendenia.ar.darsyar6.R;
import com.fendenia.core.AppContext;
import com.fendenia.util.PersianText;

/**
 * View helpers: toasts and text in the app's font, screen size, enabling and tinting views.
 */
public final class ViewUtils {

    private static final String DEFAULT_FONT = "fonts/nazli.ttf";

    private static Typeface defaultTypeface;

    private ViewUtils() {
    }

    /**
     * The app's font, loaded once from the assets; the platform default when it can't be loaded.
     */
    public static synchronized Typeface getDefaultTypeface() {
        if (defaultTypeface == null) {
            try {
                defaultTypeface = Typeface.createFromAsset(AppContext.getContext().getAssets(), DEFAULT_FONT);
            } catch (RuntimeException e) {
                defaultTypeface = Typeface.DEFAULT;
            }
        }
        return defaultTypeface;
    }

    /**
     * A toast that is not yet shown, its text in the default typeface.
     */
    public static Toast buildToast(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        // Text toasts drawn by the system (newer targets) have no view of the app's own.
        View view = toast.getView();
        TextView message = view != null ? (TextView) view.findViewById(android.R.id.message) : null;
        if (message != null) {
            message.setTypeface(getDefaultTypeface());
        }
        return toast;
    }

    public static Toast makeToast(Context context, int textRes) {
        return buildToast(context, context.getString(textRes), Toast.LENGTH_SHORT);
    }

    public static Toast makeToast(Context context, String text) {
        return buildToast(context, text, Toast.LENGTH_SHORT);
    }

    public static Toast makeLongToast(Context context, int textRes) {
        return buildToast(context, context.getString(textRes), Toast.LENGTH_LONG);
    }

    public static Toast makeLongToast(Context context, String text) {
        return buildToast(context, text, Toast.LENGTH_LONG);
    }

    /**
     * Shows the text with Persian letters and digits, in the default typeface.
     */
    public static void setPersianText(TextView view, String text) {
        view.setText(PersianText.formatText(PersianText.normalizeChars(text)));
        applyDefaultFont(view);
    }

    public static void applyDefaultFont(TextView view) {
        view.setTypeface(getDefaultTypeface());
    }

    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Enables or disables the view and everything inside it.
     */
    public static void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    public static void tintImage(ImageView view, int colorRes) {
        view.setColorFilter(ContextCompat.getColor(view.getContext(), colorRes), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Opens the support chat (R.string.support_telegram_url) in Telegram or the browser.
     */
    public static void openTelegram(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(activity.getString(R.string.support_telegram_url))));
        } catch (ActivityNotFoundException e) {
            makeToast(activity, R.string.message_no_app_for_link).show();
        }
    }
}
