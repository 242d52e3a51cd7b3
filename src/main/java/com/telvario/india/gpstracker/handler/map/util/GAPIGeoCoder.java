/*
 * Sends a street address to the map provider's geocoding service and parses each result into a
 * GeoCoderItem with its formatted address and coordinates. setListener and setAddress must be
 * called before getLocationFromAddress. The request runs on OkHttp's background thread, and every
 * outcome, whether success, no results, network failure or bad JSON, reaches the listener's
 * onSuccess on the main thread.
 */
package com.telvario.india.gpstracker.handler.map.util;

import com.google.android.gms.maps.model.LatLng;
import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.interfaces.GetGeoCoderListener;
import com.telvario.india.gpstracker.model.GeoCoderItem;
import com.telvario.india.gpstracker.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Looks an address up with the map provider's geocoding web service; the listener gets the
 * places found (an empty list on none or on failure) on the main thread.
 */
public class GAPIGeoCoder {
    private static final String API_GEOCODE = "https://maps.googleapis.com/maps/api/geocode/json";

    private GetGeoCoderListener mListener;
    private String mAddress;

    public void setListener(GetGeoCoderListener listener) {
        this.mListener = listener;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public void getLocationFromAddress() {
        // addQueryParameter encodes the address, so spaces and commas in it are safe to send.
        HttpUrl url = HttpUrl.parse(API_GEOCODE).newBuilder()
                .addQueryParameter("address", mAddress)
                .build();
        Request request = new Request.Builder().url(url).get().build();
        // enqueue returns at once; the callbacks below run later on an OkHttp worker thread, not
        // on the caller's thread.
        AppApplication.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is reported as an empty list, so to the listener it looks the
                // same as finding no places.
                deliver(new ArrayList<GeoCoderItem>());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                List<GeoCoderItem> items = new ArrayList<>();
                try {
                    // optJSONArray gives null when "results" is missing, and the loop guard then
                    // adds no items.
                    JSONArray results = new JSONObject(response.body().string()).optJSONArray("results");
                    for (int i = 0; results != null && i < results.length(); i++) {
                        JSONObject result = results.getJSONObject(i);
                        JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                        items.add(new GeoCoderItem(result.optString("formatted_address"),
                                new LatLng(location.getDouble("lat"), location.getDouble("lng"))));
                    }
                } catch (Exception e) {
                    // A single malformed result discards the items already parsed, so the listener
                    // gets an empty list rather than a partial one.
                    items.clear();
                } finally {
                    // Closes the response on every path, so the connection is released even when
                    // parsing fails.
                    response.close();
                }
                deliver(items);
            }
        });
    }

    private void deliver(final List<GeoCoderItem> items) {
        // Posts to the main thread so the listener can touch views; mListener is read when the
        // post runs, not when the request was made.
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onSuccess(items);
                }
            }
        });
    }
}
