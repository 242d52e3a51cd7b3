package com.telvario.india.gpstracker.model;

import java.util.Comparator;

/**
 * Sorts oldest first: a smaller time comes before a larger one.
 */
public class GPSPointComparatorAsc implements Comparator<GPSPoint> {
    @Override
    public int compare(GPSPoint lhs, GPSPoint rhs) {
        return lhs.getTime() < rhs.getTime() ? -1 : (lhs.getTime() == rhs.getTime() ? 0 : 1);
    }
}
