package com.fendenia.ar.videoplayback;

import com.vuforia.State;

/**
 * What the AR screen does for its VuforiaSession: its tracker and data set, and what it hears back
 * from the engine.
 */
public interface VuforiaCallback {

    boolean initTracker();
    boolean loadDataSet();
    boolean startTracker();
    boolean stopTracker();
    boolean destroyDataSet();
    boolean deinitTracker();

    /** On the UI thread once init is over: null, or the failure with its code (0 for the engine). */
    void onVuforiaInit(PlaybackException exception);

    /** Each camera frame, with the targets seen in it. */
    void onVuforiaUpdate(State state);
}
