/* Stand-in for Google Play services (needs the Play services app, absent under Robolectric); mirrors the real API names. */
package com.google.android.gms.maps.model;

/** Icons are not drawn here, so a descriptor keeps nothing. */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
