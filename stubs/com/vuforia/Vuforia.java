// Stand-in for the Vuforia AR engine (com.vuforia.Vuforia), which needs a device's camera: it
// starts when the app may use the camera, keeps the hints the app sets, and checks no licence key.
package com.vuforia;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseIntArray;

public class Vuforia {

    private static Activity activity;
    private static boolean initialized;
    private static final SparseIntArray hints = new SparseIntArray();

    public static void setInitParameters(Activity activity) {
        Vuforia.activity = activity;
    }

    /** @return 100 (done), or -3 (no camera access) without the camera permission */
    public static int init() {
        initialized = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        return initialized ? 100 : -3;
    }

    public static void deinit() {
        initialized = false;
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
