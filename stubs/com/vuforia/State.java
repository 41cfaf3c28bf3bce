// Stand-in for the Vuforia engine's State: what one camera frame holds, the targets seen in it.
package com.vuforia;

import java.util.List;

public class State {

    private final List<Trackable> trackables;

    State(List<Trackable> trackables) {
        this.trackables = trackables;
    }

    public int getNumTrackables() {
        return trackables.size();
    }

    public Trackable getTrackable(int index) {
        return trackables.get(index);
    }
}
