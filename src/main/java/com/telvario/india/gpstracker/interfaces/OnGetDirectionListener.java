package com.telvario.india.gpstracker.interfaces;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Receives a route as a list of points; empty when there is no route.
 */
public interface OnGetDirectionListener {

    void onGetDirectionSuccess(List<LatLng> latLngList);
}
