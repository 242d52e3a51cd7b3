/* Stand-in for Google Play services (needs the Play services app, absent under Robolectric); mirrors the real API names. */
package com.google.android.gms.maps.model;

public final class Circle {

    private LatLng mCenter;
    private double mRadius;

    /** Stand-in only: made by GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        mCenter = options.getCenter();
        mRadius = options.getRadius();
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }
}
