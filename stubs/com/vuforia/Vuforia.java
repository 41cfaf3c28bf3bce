// Stand-in for the Vuforia AR engine (com.vuforia.Vuforia), which needs a device's camera: it
// starts only with a license key that is not empty and when the app may use the camera, and keeps
// the hints the app sets. It draws no GL, so it takes the GL flags and does not use them.
package com.vuforia;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseIntArray;

public class Vuforia {

    private static Activity activity;
    private static String licenseKey;
    private static boolean initialized;
    private static final SparseIntArray hints = new SparseIntArray();

    public static void setInitParameters(Activity activity, int flags, String licenseKey) {
        Vuforia.activity = activity;
        Vuforia.licenseKey = licenseKey;
    }

    /** @return 100 (done), -2 (no license key), or -3 (no camera access) without the camera permission */
    public static int init() {
        if (licenseKey == null || licenseKey.isEmpty()) {
            return -2;
        }
        initialized = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        return initialized ? 100 : -3;
    }

    public static void deinit() {
        hints.clear();
        TrackerManager.getInstance().deinitTracker(ObjectTracker.getClassType());
    }

    static boolean isInitialized() {
        return initialized;
    }

    /** The stand-in device is a phone screen, not see-through eyewear: no alpha needed. */
    public static boolean requiresAlpha() {
        return false;
    }

    public static void setHint(int hint, int value) {
        hints.put(hint, value);
    }

    static int getHint(int hint, int defaultValue) {
        return hints.get(hint, defaultValue);
    }
}
