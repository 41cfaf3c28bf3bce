package com.fendenia.core;

import android.app.Application;
import android.content.Context;

/**
 * The application object, reachable from anywhere through getContext() once the process has
 * attached it.
 */
public class AppContext extends Application {

    private static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Set this early so that code run from attachBaseContext and ContentProviders sees it.
        context = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
