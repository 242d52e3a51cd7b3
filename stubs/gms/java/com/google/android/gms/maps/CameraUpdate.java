/* Stand-in for Google Play services (needs the Play services app, absent under Robolectric); mirrors the real API names. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A camera change: a new target (null keeps the current one), a new zoom (NaN keeps it) or a zoom step.
 */
public final class CameraUpdate {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final LatLng mTarget;
    private final float mZoom;
    private final float mZoomBy;

    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        mTarget = target;
        mZoom = zoom;
        mZoomBy = zoomBy;
    }

    CameraPosition apply(CameraPosition current) {
        float zoom = Float.isNaN(mZoom) ? current.zoom + mZoomBy : mZoom;
        return CameraPosition.fromLatLngZoom(mTarget != null ? mTarget : current.target,
                Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
    }
}
