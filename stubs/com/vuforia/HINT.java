// Stand-in for the Vuforia engine's HINT constants: the hint keys the app sets with Vuforia.setHint.
package com.vuforia;

public final class HINT {
    public static final int HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS = 0;
}
