/*
 * Asks a directions web service for a route between two coordinates and turns it into map points.
 * The Builder collects the ends and the mode, and create() copies them into an instance whose
 * getDirection() builds a query URL and enqueues a GET on the app's shared OkHttp client. The
 * first route's overview polyline is decoded by decodePolyline(). A failed call, a reply without
 * routes or any parse error gives an empty list. Each outcome goes through deliver(), which posts
 * the listener call to Utils.getMainHandler() rather than running it on OkHttp's callback thread.
 */
package com.telvario.india.gpstracker.handler.map.util;

import com.google.android.gms.maps.model.LatLng;
import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.interfaces.OnGetDirectionListener;
import com.telvario.india.gpstracker.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the map provider's directions web service for a route between two points; the listener
 * gets the route's points (an empty list when there is no route) on the main thread.
 */
public class GMapDirection {
    private static final String API_DIRECTIONS = "https://maps.googleapis.com/maps/api/directions/json";

    private final LatLng mFrom;
    private final LatLng mTo;
    private final String mMode;

    private GMapDirection(Builder builder) {
        this.mFrom = builder.mFrom;
        this.mTo = builder.mTo;
        this.mMode = builder.mMode;
    }

    public void getDirection(final OnGetDirectionListener listener) {
        // Coordinates go in as Java's default double text: from (12.9, 77.6) to (13.0, 77.7) with
        // mode driving gives origin=12.9,77.6&destination=13.0,77.7&mode=driving. A null from or
        // to throws NullPointerException here, before any request is made.
        String url = API_DIRECTIONS + "?origin=" + mFrom.latitude + "," + mFrom.longitude
                + "&destination=" + mTo.latitude + "," + mTo.longitude + "&mode=" + mMode;
        Request request = new Request.Builder().url(url).get().build();
        AppApplication.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed call reports an empty list, the same as a reply with no route.
                deliver(listener, new ArrayList<LatLng>());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                List<LatLng> points = new ArrayList<>();
                try {
                    // The body can be read only once, and a reply without a routes key gives null
                    // and so an empty list.
                    JSONArray routes = new JSONObject(response.body().string()).optJSONArray("routes");
                    if (routes != null && routes.length() > 0) {
                        // Only the first route is used. A missing overview_polyline or points key
                        // throws a JSON error, and a truncated polyline makes charAt run past the
                        // end; all of these are caught below.
                        points = decodePolyline(routes.getJSONObject(0)
                                .getJSONObject("overview_polyline").getString("points"));
                    }
                } catch (Exception e) {
                    points = new ArrayList<>();
                } finally {
                    // Closing here on every path releases the connection before the listener runs.
                    response.close();
                }
                deliver(listener, points);
            }
        });
    }

    private static void deliver(final OnGetDirectionListener listener, final List<LatLng> points) {
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                listener.onGetDirectionSuccess(points);
            }
        });
    }

    /**
     * Decodes the provider's encoded polyline: per point a latitude and a longitude delta in
     * 1e-5 degrees, zig-zag signed, in 5-bit chunks (low first) offset by 63, 0x20 marking more.
     */
    static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int b;
                int shift = 0;
                int result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Zig-zag sign: an even result halves to a positive delta and an odd one is
                // bit-inverted, so 4 gives 2 and 3 gives ~1 = -2.
                value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            // Lat and lng are running sums, so each point's deltas add to the previous point;
            // dividing by 1e5 turns 3850000 into 38.5 degrees.
            lat += value[0];
            lng += value[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }

    /**
     * Collects the route's ends and travel mode ("driving", ...); create() may be called again
     * after changing them.
     */
    public static class Builder {
        private LatLng mFrom;
        private LatLng mTo;
        private String mMode;

        public Builder from(LatLng from) {
            this.mFrom = from;
            return this;
        }

        public Builder to(LatLng to) {
            this.mTo = to;
            return this;
        }

        public Builder mode(String mode) {
            this.mMode = mode;
            return this;
        }

        public GMapDirection create() {
            return new GMapDirection(this);
        }
    }
}
