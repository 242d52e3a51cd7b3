/*
 * Orders GPS points newest first: times 200 and 100 compare as -1, so the later point sorts
 * earlier.
 */
package com.telvario.india.gpstracker.model;

import java.util.Comparator;

public class GPSPointComparatorDesc implements Comparator<GPSPoint> {
    @Override
    public int compare(GPSPoint lhs, GPSPoint rhs) {
        return lhs.getTime() < rhs.getTime() ? 1 : (lhs.getTime() == rhs.getTime() ? 0: -1);
    }
}
