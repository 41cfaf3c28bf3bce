// Stand-in for the Vuforia engine's ObjectTracker: it holds the data sets made with it and the one
// that is active, whose image targets the camera can recognise (see Renderer.begin).
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class ObjectTracker extends Tracker {

    private final List<DataSet> dataSets = new ArrayList<>();
    private DataSet activeDataSet;

    public static int getClassType() {
        return 1;
    }

    public DataSet createDataSet() {
        DataSet dataSet = new DataSet();
        dataSets.add(dataSet);
        return dataSet;
    }

    /** One data set is active at a time. */
    public boolean activateDataSet(DataSet dataSet) {
        if (activeDataSet == null && dataSets.contains(dataSet)) {
            activeDataSet = dataSet;
        }
        return dataSet != null && activeDataSet == dataSet;
    }

    public boolean deactivateDataSet(DataSet dataSet) {
        if (dataSet == null || dataSet != activeDataSet) {
            return false;
        }
        activeDataSet = null;
        return true;
    }

    /** An active data set must be deactivated first. */
    public boolean destroyDataSet(DataSet dataSet) {
        return dataSet != activeDataSet && dataSets.remove(dataSet);
    }

    public DataSet getActiveDataSet() {
        return activeDataSet;
    }
}
