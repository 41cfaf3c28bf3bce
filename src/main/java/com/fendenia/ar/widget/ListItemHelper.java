package com.fendenia.ar.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendenia.ar.io.ViewUtils;

/**
 * Gives a list's items the default font and lets each item fade and slide in the first time its
 * position is shown.
 */
public class ListItemHelper {

    private static final long ANIMATION_DURATION = 300;

    private final RecyclerView recyclerView;
    private int lastAnimatedPosition = -1;

    public ListItemHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void onCreateItem(View item) {
        if (item instanceof TextView) {
            ViewUtils.applyDefaultFont((TextView) item);
        } else if (item instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) item;
            for (int i = 0; i < group.getChildCount(); i++) {
                onCreateItem(group.getChildAt(i));
            }
        }
    }

    public void onBindItem(View item, int position) {
        item.animate().cancel();
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            item.setAlpha(0f);
            item.setTranslationY(recyclerView.getHeight() / 4f);
            item.animate().alpha(1f).translationY(0f).setDuration(ANIMATION_DURATION);
        } else {
            // A recycled view may still hold a cancelled animation's values.
            item.setAlpha(1f);
            item.setTranslationY(0f);
        }
    }
}
