/*
 * Pairs a display name from a geocoder lookup with its map coordinates. Both are set once in the
 * constructor and only read afterwards.
 */
package com.telvario.india.gpstracker.model;

import com.google.android.gms.maps.model.LatLng;

public class GeoCoderItem {
    private String formattedName;
    private LatLng location;

    public GeoCoderItem(String formattedName, LatLng location) {
        this.formattedName = formattedName;
        this.location = location;
    }

    public String getFormattedName() {
        return formattedName;
    }

    public LatLng getLocation() {
        return location;
    }

}
