// Stand-in for the Vuforia engine's TrackerManager: it makes the one ObjectTracker once the engine
// is up, and drops it again.
package com.vuforia;

public class TrackerManager {

    private static final TrackerManager instance = new TrackerManager();

    private ObjectTracker objectTracker;

    public static TrackerManager getInstance() {
        return instance;
    }

    /** @return null before Vuforia.init succeeded, or for another tracker type */
    public Tracker initTracker(int type) {
        if (objectTracker == null && Vuforia.isInitialized() && type == ObjectTracker.getClassType()) {
            objectTracker = new ObjectTracker();
        }
        return getTracker(type);
    }

    public Tracker getTracker(int type) {
        return type == ObjectTracker.getClassType() ? objectTracker : null;
    }

    public boolean deinitTracker(int type) {
        if (getTracker(type) == null) {
            return false;
        }
        objectTracker = null;
        return true;
    }
}
