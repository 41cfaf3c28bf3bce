/*
 * Stand-in for Fabric, the crash reporting SDK's entry point (not served): ProjApp starts it with
 * the Crashlytics kit. It records and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Crashlytics... kits) {
        // Crash reporting is off in this build: there is nothing to start.
    }
}
