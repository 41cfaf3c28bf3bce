// Stand-in for the Vuforia engine's Trackable: an image target of a data set, known by its name.
package com.vuforia;

public class Trackable {

    private final String name;

    Trackable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
