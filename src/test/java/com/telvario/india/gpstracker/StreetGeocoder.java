/*
 * Robolectric shadow of Geocoder for these tests: reverse geocoding always returns one address
 * whose first line names the coordinates asked for, whatever maxResults is.
 */
package com.telvario.india.gpstracker;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Android's Geocoder answering one street line naming the point asked for. */
@Implements(Geocoder.class)
public class StreetGeocoder {
    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int maxResults) {
        Address address = new Address(Locale.getDefault());
        // So a lookup at 28.55,77.25 gives the line "Street at 28.55,77.25".
        address.setAddressLine(0, "Street at " + lat + "," + lng);
        return Collections.singletonList(address);
    }
}
