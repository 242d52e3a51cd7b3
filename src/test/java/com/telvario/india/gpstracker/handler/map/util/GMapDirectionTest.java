/*
 * Checks that GMapDirection.decodePolyline turns the encoded string, with negative values and
 * deltas spanning several chunks, into three points equal to the expected LatLng values, and that
 * an empty string decodes to an empty list.
 */
package com.telvario.india.gpstracker.handler.map.util;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GMapDirectionTest {

    /**
     * The encoded polyline format's published example, with negative values and multi-chunk deltas.
     */
    @Test
    public void decodesTheProvidersEncodedPolyline() {
        List<LatLng> points = GMapDirection.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, points.size());
        assertEquals(new LatLng(38.5, -120.2), points.get(0));
        assertEquals(new LatLng(40.7, -120.95), points.get(1));
        assertEquals(new LatLng(43.252, -126.453), points.get(2));
        assertTrue(GMapDirection.decodePolyline("").isEmpty());
    }
}
