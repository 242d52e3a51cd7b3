/* Stand-in for Google Play services (needs the Play services app, absent under Robolectric); mirrors the real API names. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mMapMarkers;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;

    /** Stand-in only: made by GoogleMap.addMarker, which passes its list of markers. */
    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        mMapMarkers = mapMarkers;
        mPosition = options.getPosition();
        mIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng latLng) {
        mPosition = latLng;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    /** Stand-in only (for runs): the icon last given. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
