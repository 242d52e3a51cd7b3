package com.telvario.india.gpstracker.interfaces;

import com.telvario.india.gpstracker.model.GeoCoderItem;

import java.util.List;

/**
 * Receives the places found by an address search.
 */
public interface GetGeoCoderListener {

    void onSuccess(List<GeoCoderItem> items);
}
