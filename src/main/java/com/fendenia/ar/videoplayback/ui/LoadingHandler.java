package com.fendenia.ar.videoplayback.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Shows (message 1) or hides (message 0) the AR screen's loading view on the UI thread, while its
 * activity is alive.
 */
public class LoadingHandler extends Handler {

    public View loadingView;
    private final WeakReference<Activity> activity;

    public LoadingHandler(Activity activity) {
        super(Looper.getMainLooper());
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        Activity owner = activity.get();
        if (owner == null || owner.isFinishing() || loadingView == null) {
            return;
        }
        loadingView.setVisibility(msg.what == 1 ? View.VISIBLE : View.GONE);
    }
}
