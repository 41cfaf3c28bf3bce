// Stand-in for the Vuforia engine's Tracker: a tracker that is started or stopped.
package com.vuforia;

public class Tracker {

    boolean started;

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }
}
