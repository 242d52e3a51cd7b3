/* Stand-in for Google Play services (needs the Play services app, absent under Robolectric); mirrors the real API names. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;

    public MarkerOptions position(LatLng latLng) {
        mPosition = latLng;
        return this;
    }

    /** Icons are not drawn here. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
