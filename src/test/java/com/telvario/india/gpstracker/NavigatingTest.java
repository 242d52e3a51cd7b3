/*
 * Robolectric tests of the navigation screen, which shows the user's phone and one tracked car on
 * a map and draws a route between them. Each test signs in with the car's position and battery
 * already reported, then opens the screen. The test either answers the location permission request
 * or turns off GPS. It then feeds phone fixes through the shadow LocationManager and checks the
 * markers, the route, the camera and the dialogs. Every fix and every lifecycle step is followed
 * by answered(), which waits until the background handler, the HTTP dispatcher and the main looper
 * are all quiet, so the assertions see the finished result.
 */
package com.telvario.india.gpstracker;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.telvario.india.gpstracker.ui.NavigatingActivity;
import com.telvario.india.gpstracker.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import cn.pedant.SweetAlert.SweetAlertDialog;
import okhttp3.Dispatcher;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = StreetGeocoder.class)
public class NavigatingTest extends AppTestBase {

    /**
     * Both permissions, in the order the screen is expected to request them, which is also the
     * order of the result array built in open().
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Kept from open() so the first test can drive the same activity through a pause-and-resume
     * round trip.
     */
    private ActivityController<NavigatingActivity> mNavigating;

    @Test
    public void myLocationTheDeviceAndTheRouteBetweenThem() throws Exception {
        NavigatingActivity navigating = open(PackageManager.PERMISSION_GRANTED);
        GoogleMap map = mapOf(navigating);
        // The loading dialog appears before any phone fix arrives and is expected to close once
        // the first fix has been handled.
        SweetAlertDialog loading = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        fix(28.60, 77.20);
        List<Marker> markers = map.getMarkers();
        // Index 0 is the car at its reported position and index 1 is the phone at the fix just
        // sent.
        assertEquals(2, markers.size());
        assertPoint(28.55, 77.25, markers.get(0).getPosition());
        // The reported battery of 95 is expected to pick the full-power icon for the car marker.
        assertTrue(shadowOf(markers.get(0).getIcon().getBitmap()).getDescription().contains("ic_power_full"));
        assertPoint(28.60, 77.20, markers.get(1).getPosition());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // Nine points lead from the phone's fix, the first point, to the car, the last point.
        assertEquals(9, route.size());
        assertPoint(28.60, 77.20, route.get(0));
        assertPoint(28.55, 77.25, route.get(8));
        assertPoint(28.55, 77.25, map.getCameraPosition().target);
        assertEquals(12f, map.getCameraPosition().zoom, 0);
        assertFalse(loading.isShowing());
        assertEquals("Заряд: 95%", text(navigating, R.id.tracker_device_battery));
        runAddressService(navigating);
        assertEquals("Street at 28.55,77.25;", text(navigating, R.id.tracker_device_address));

        // walking on: my marker follows and one new route replaces the old
        fix(28.58, 77.22);
        assertEquals(2, map.getMarkers().size());
        // The list `markers` was fetched before this fix, so the same Marker object moved rather
        // than being replaced by a new one.
        assertPoint(28.58, 77.22, markers.get(1).getPosition());
        assertEquals(1, map.getPolylines().size());
        assertPoint(28.58, 77.22, map.getPolylines().get(0).getPoints().get(0));

        // away and back: the fixes go on, so no location time-out ends the navigation
        mNavigating.pause().stop().restart().start().resume();
        // Lets any requests started while the activity resumed finish before the fixes go on.
        answered();
        // Twelve fixes, each followed by 2 s of looper time, add up to 24 s of simulated time
        // without the navigation ending.
        for (int i = 0; i < 12; i++) {
            fix(28.58, 77.22);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        fix(28.57, 77.23);
        // The phone marker still follows the new fix, which shows that navigation is still running
        // after the long wait.
        assertPoint(28.57, 77.23, markers.get(1).getPosition());
    }

    @Test
    public void withGpsOffCancellingThePromptStillNavigatesByNetworkFixes() throws Exception {
        // GPS is off before the screen starts, so the screen asks to turn it on instead of waiting
        // for a GPS fix.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        signInWithCarReported();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        NavigatingActivity navigating = start(NavigatingActivity.class,
                new Intent().putExtra("activated_device", device(CAR, "Car")));
        GoogleMap map = mapOf(navigating);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        answered();
        // A network-provider fix alone is enough to place both markers and draw the route.
        fix(LocationManager.NETWORK_PROVIDER, 28.60, 77.20);
        assertEquals(2, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());
    }

    @Test
    public void refusedLocationPermissionEndsWithAnError() throws Exception {
        NavigatingActivity navigating = open(PackageManager.PERMISSION_DENIED);
        GoogleMap map = mapOf(navigating);
        SweetAlertDialog loading = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // A denied permission turns the loading dialog into an error, and no later fix adds
        // markers.
        assertEquals(SweetAlertDialog.ERROR_TYPE, loading.getAlerType());
        assertEquals("request my location failure", loading.getTitleText());
        fix(28.60, 77.20);
        assertTrue(map.getMarkers().isEmpty());
    }

    /**
     * Opens navigation to the car at a reported position and answers the location permission request.
     */
    private NavigatingActivity open(int answer) throws Exception {
        signInWithCarReported();
        mNavigating = Robolectric.buildActivity(NavigatingActivity.class,
                new Intent().putExtra("activated_device", device(CAR, "Car"))).setup();
        NavigatingActivity navigating = mNavigating.get();
        // setup() has already run create, start and resume, so the permission request must exist
        // by now.
        assertArrayEquals(LOCATION, shadowOf(navigating).getLastRequestedPermission().requestedPermissions);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // The grant is set on the application before the callback runs, so any later
            // permission check inside the screen agrees with the answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        }
        // Answers with the request code the screen used, giving one result per requested
        // permission.
        navigating.onRequestPermissionsResult(shadowOf(navigating).getLastRequestedPermission().requestCode,
                LOCATION, new int[]{answer, answer});
        answered();
        return navigating;
    }

    /** The car at a reported position and battery, and the user signed in. */
    private void signInWithCarReported() throws Exception {
        report("position", "{\"SerialNumber\":\"" + CAR + "\",\"Lat\":28.55,\"Lng\":77.25}");
        report("power", "{\"SerialNumber\":\"" + CAR + "\",\"Power\":95}");
        signIn();
    }

    /** A fix of my phone's GPS, then the answers it leads to. */
    private static void fix(double lat, double lng) throws Exception {
        fix(LocationManager.GPS_PROVIDER, lat, lng);
    }

    /**
     * Each fix is stamped with the current clock time, then idle() runs the listener work posted
     * to the main looper. answered() then waits for the requests that work sends.
     */
    private static void fix(String provider, double lat, double lng) throws Exception {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
        answered();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Waits until the app's requests (some sent from its background thread) are answered and handled. */
    /**
     * Waits until the background handler, the app's requests and the main looper have stayed
     * quiet for 200 ms, since one answer posts to the main thread, which may send the next request.
     */
    private static void answered() throws Exception {
        // The flag is set only when this runnable runs, which happens after the work queued
        // earlier on the background handler.
        final boolean[] reached = new boolean[1];
        Utils.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                reached[0] = true;
            }
        });
        final Dispatcher dispatcher = AppApplication.getOkHttpClient().dispatcher();
        final int[] quiet = new int[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean idle = reached[0] && dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0
                        && shadowOf(getMainLooper()).isIdle();
                // Any busy check resets the run of quiet checks. For example, a queued call seen
                // on the 15th check sets the count back to 0, and 20 more quiet checks are then
                // needed.
                quiet[0] = idle ? quiet[0] + 1 : 0;
                return quiet[0] >= 20;
            }
        });
    }

    private static void assertPoint(double lat, double lng, LatLng point) {
        // Each coordinate may differ by at most 1e-5 degrees.
        assertEquals(lat, point.latitude, 1e-5);
        assertEquals(lng, point.longitude, 1e-5);
    }
}
