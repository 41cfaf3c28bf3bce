// Stand-in for the Vuforia engine's CameraDevice (the device's one camera): opened, started,
// stopped and closed in turn; focus is accepted while it is open, the torch while it runs. What it
// sees comes from Renderer.begin.
package com.vuforia;

public class CameraDevice {

    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;
    }

    private static final CameraDevice instance = new CameraDevice();

    private boolean open;
    boolean started;

    public static CameraDevice getInstance() {
        return instance;
    }

    /** Opens the one camera, whatever the direction; false while it is open already. */
    public boolean init(int cameraDirection) {
        boolean opened = !open;
        open = true;
        return opened;
    }

    public boolean start() {
        started = open;
        return started;
    }

    public boolean stop() {
        boolean wasStarted = started;
        started = false;
        return wasStarted;
    }

    public boolean deinit() {
        if (!open || started) {
            return false;
        }
        open = false;
        return true;
    }

    public boolean setFocusMode(int focusMode) {
        return open;
    }

    public boolean setFlashTorchMode(boolean on) {
        return started;
    }
}
