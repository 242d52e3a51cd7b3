/* Stand-in for Google Play services (needs the Play services app, absent under Robolectric); mirrors the real API names. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;
    private BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng latLng) {
        mPosition = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
