/* Stand-in for Google Play services (needs the Play services app, absent under Robolectric); mirrors the real API names. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Icons are not drawn here; a descriptor keeps the bitmap it was made from (null for a resource). */
public final class BitmapDescriptor {

    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /** Stand-in only (for runs): the bitmap, null for a resource icon. */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
