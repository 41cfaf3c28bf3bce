// Stand-in for the Vuforia engine's DataSet: it reads the image target names of a data set's XML
// (<QCARConfig><Tracking><ImageTarget name="..." size="w h"/>...), whose .dat must lie beside it.
package com.vuforia;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class DataSet {

    public static final class STORAGE_TYPE {
        public static final int STORAGE_ABSOLUTE = 2;
    }

    private final List<Trackable> trackables = new ArrayList<>();

    /** @return false when the XML or its .dat is missing, or the XML can't be read */
    public boolean load(String path, int storageType) {
        File xml = new File(path);
        if (storageType != STORAGE_TYPE.STORAGE_ABSOLUTE || !xml.isFile()
                || !new File(path.replaceFirst("\\.xml$", ".dat")).isFile()) {
            return false;
        }
        try {
            NodeList targets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
                    .getElementsByTagName("ImageTarget");
            for (int i = 0; i < targets.getLength(); i++) {
                trackables.add(new Trackable(((Element) targets.item(i)).getAttribute("name")));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    Trackable find(String name) {
        for (Trackable trackable : trackables) {
            if (trackable.getName().equals(name)) {
                return trackable;
            }
        }
        return null;
    }
}
