/*
 * Switches a FrameLayout between three stacked children: inflated content, a centred progress bar
 * with its message, and a centred error text. Each show call makes the chosen child VISIBLE and
 * every other one GONE. A null content, before setContentLayout has run, is skipped, so
 * showContent then hides everything else.
 */
package com.fendenia.ar.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendenia.ar.io.ViewUtils;

/**
 * A screen with three states: its content, a progress bar with a message, or an error message.
 * Exactly one of them is visible.
 */
public class BillingView extends FrameLayout {

    private View content;
    private final LinearLayout progressLayout;
    private final TextView progressText;
    private final TextView errorText;

    public BillingView(Context context) {
        super(context);

        progressLayout = new LinearLayout(context);
        progressLayout.setOrientation(LinearLayout.VERTICAL);
        progressLayout.setGravity(Gravity.CENTER);
        progressLayout.addView(new ProgressBar(context));
        progressText = createMessageView(context);
        progressLayout.addView(progressText);
        addView(progressLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        errorText = createMessageView(context);
        addView(errorText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A new view shows only the spinner, with empty text, until a show method runs.
        errorText.setVisibility(GONE);
    }

    private static TextView createMessageView(Context context) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        ViewUtils.applyDefaultFont(text);
        return text;
    }

    /**
     * Inflates the content; findViewById then finds its views. It stays hidden until showContent.
     */
    public void setContentLayout(int layoutRes) {
        if (content != null) {
            removeView(content);
        }
        // With attachToRoot false the inflater takes this frame's layout params but does not add
        // the view. addView at index 0 then keeps it beneath the message views, and a repeated
        // call replaces the old content.
        content = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        content.setVisibility(GONE);
        addView(content, 0);
    }

    public void showProgress(String message) {
        progressText.setText(message);
        show(progressLayout);
    }

    public void showError(int messageRes) {
        errorText.setText(messageRes);
        show(errorText);
    }

    public void showContent() {
        show(content);
    }

    private void show(View visible) {
        // The content field is read at call time, so after a replacement the new content is the
        // one switched.
        for (View view : new View[] {content, progressLayout, errorText}) {
            if (view != null) {
                view.setVisibility(view == visible ? VISIBLE : GONE);
            }
        }
    }
}
