// Stand-in for the Vuforia engine's Renderer, which gives each camera frame's State. The camera is
// a device: here it "sees" the image targets named in the system property vuforia.camera.targets
// (comma-separated), so a run can hold a page in front of it. A frame holds those of them that are
// in the active data set while the engine, camera and tracker run, at most as many as
// HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS (1 unless set).
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class Renderer {

    private static final Renderer instance = new Renderer();

    public static Renderer getInstance() {
        return instance;
    }

    public State begin() {
        List<Trackable> seen = new ArrayList<>();
        ObjectTracker tracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (Vuforia.isInitialized() && CameraDevice.getInstance().started && tracker != null && tracker.started
                && tracker.getActiveDataSet() != null) {
            int max = Vuforia.getHint(HINT.HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS, 1);
            for (String name : System.getProperty("vuforia.camera.targets", "").split(",")) {
                Trackable target = tracker.getActiveDataSet().find(name.trim());
                if (target != null && seen.size() < max) {
                    seen.add(target);
                }
            }
        }
        return new State(seen);
    }
}
