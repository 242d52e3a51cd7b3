/*
 * Wraps a single GoogleMap for markers, lines, circles, camera moves and listeners. Device markers
 * added with a serial number are stored in a map keyed by that serial, so at most one marker
 * exists per device and a marker tapped on the map can be traced back to its device. clear empties
 * both the map and that store, so neither holds markers the other lacks.
 */
package com.telvario.india.gpstracker.handler.map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the map work of the screens on one GoogleMap; device markers are kept by serial number.
 */
public class HandlerGoogleMap {

    private final GoogleMap mMap;
    /**
     * Holds only markers added with a serial number; markers from the one-argument addMarker are
     * not tracked here.
     */
    private final Map<String, Marker> mMarkers = new HashMap<>();

    public HandlerGoogleMap(GoogleMap map) {
        this.mMap = map;
    }

    /**
     * The marker is not tracked, so hideMarker cannot remove it and getSerialNumberByMarker
     * returns "" for it.
     */
    public Marker addMarker(MarkerOptions options) {
        return mMap.addMarker(options);
    }

    /**
     * A marker added again for the same serial number replaces the old one.
     */
    public Marker addMarker(MarkerOptions options, String serialNumber) {
        // Removing the old marker first keeps a single marker per serial; otherwise the old one
        // would stay on the map, no longer tracked.
        hideMarker(serialNumber);
        Marker marker = mMap.addMarker(options);
        mMarkers.put(serialNumber, marker);
        return marker;
    }

    /**
     * Removes the device's marker from the map; nothing happens when it has none.
     */
    public void hideMarker(String serialNumber) {
        // remove both takes the entry out of the store and returns it, so a second call for the
        // same serial finds nothing.
        Marker marker = mMarkers.remove(serialNumber);
        if (marker != null) {
            marker.remove();
        }
    }

    /**
     * @return the serial number the marker was added with, "" for any other marker
     */
    public String getSerialNumberByMarker(Marker marker) {
        // Linear scan over the tracked markers, compared with equals, so the cost grows with the
        // number of devices shown.
        for (Map.Entry<String, Marker> entry : mMarkers.entrySet()) {
            if (entry.getValue().equals(marker)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public Polyline addPolyLine(PolylineOptions options) {
        return mMap.addPolyline(options);
    }

    public Circle addCircle(CircleOptions options) {
        return mMap.addCircle(options);
    }

    /**
     * Removes everything drawn, device markers included.
     */
    public void clear() {
        // Removes every overlay, tracked or not; the store is emptied too, so no entry is left
        // pointing at a removed marker.
        mMap.clear();
        mMarkers.clear();
    }

    public void setMapType(int type) {
        mMap.setMapType(type);
    }

    public void zoomUp() {
        // Each call raises the zoom by one level with animation; zoomDown lowers it by one.
        mMap.animateCamera(CameraUpdateFactory.zoomIn());
    }

    public void zoomDown() {
        mMap.animateCamera(CameraUpdateFactory.zoomOut());
    }

    public float getZoomLevel() {
        return mMap.getCameraPosition().zoom;
    }

    /**
     * Jumps at once with no animation, unlike the two animate methods below.
     */
    public void moveCameraAndSetZoom(LatLng latLng, float zoom) {
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    public void animateMoveCamera(LatLng latLng) {
        mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    public void animateMoveCameraAndSetZoom(LatLng latLng, float zoom) {
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        mMap.setOnMarkerClickListener(listener);
    }

    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        mMap.setOnCameraChangeListener(listener);
    }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mMap.setOnMapClickListener(listener);
    }
}
