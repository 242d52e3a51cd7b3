/*
 * Turns a latitude and longitude from an Intent into address text and returns it to the caller's
 * ResultReceiver. IntentService runs onHandleIntent on a worker thread, one intent at a time, so
 * the blocking Geocoder call stays off the main thread. For an intent that carries a receiver, the
 * result is sent with code 0 under the key address, whether or not the lookup succeeded.
 */
package com.telvario.india.gpstracker.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.List;

public class FetchAddressIntentService extends IntentService {
    private static final String TAG = "FetchAddressService";
    ResultReceiver mReceiver;

    public FetchAddressIntentService(){
        super("FetchAddressIS");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in a field so deliverResultToReceiver can use it; it is replaced for every intent.
        mReceiver = intent.getParcelableExtra("receiver");
        if(mReceiver == null){
            Log.d(TAG, "No receiver received. There is nowhere to send the results.");
        }else {
            // Missing coordinates default to 0.
            double lat = intent.getDoubleExtra("lat", 0);
            double lng = intent.getDoubleExtra("lng", 0);

            Geocoder geocoder = new Geocoder(this);
            List<Address> addresses = null;
            try{
                // Asks for at most one match. Any exception, such as an IOException when the
                // geocoding service cannot be reached, is logged and leaves addresses null.
                addresses = geocoder.getFromLocation(lat, lng, 1);
            }catch(Exception e){
                Log.d(TAG, e.toString());
            }

            if(addresses == null || addresses.size() ==0){
                // No match and a failed lookup both send the same fixed text, so the receiver
                // cannot tell them apart.
                deliverResultToReceiver("Нету данных");
            }else{
                Address address = addresses.get(0);
                // 2 is only the initial capacity; the builder grows as lines are added.
                StringBuilder stringBuilder = new StringBuilder(2);

                // getMaxAddressLineIndex returns the last valid index, so it is inclusive
                int n = address.getMaxAddressLineIndex();
                for (int i = 0; i <= n; i++) {
                    stringBuilder.append(address.getAddressLine(i));
                    // Each line is followed by a semicolon, so lines "A" and "B" give "A;B;". An
                    // address with no lines gives an empty string.
                    stringBuilder.append(";");
                }
                deliverResultToReceiver(stringBuilder.toString());
            }

        }

    }

    void deliverResultToReceiver(String address){
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        mReceiver.send(0, bundle);
    }



}
