package com.telvario.india.gpstracker;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.telvario.india.gpstracker.ui.TrackerActivity;
import com.telvario.india.gpstracker.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = StreetGeocoder.class)
public class TrackingTest extends AppTestBase {

    @Test
    public void lastPointIsMarkedAndNewPointsJoinTheTrail() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        position(28.55, 77.25, 35, now - 60);
        report("power", "{\"SerialNumber\":\"" + CAR + "\",\"Power\":95}");
        signIn();
        final TrackerActivity tracker = start(TrackerActivity.class,
                new Intent().putExtra("activated_device", device(CAR, "Car")));
        assertEquals("GPS трекер онлайн", ((TextView) ((Toolbar) tracker.findViewById(R.id.toolbar)).getChildAt(0)).getText());
        GoogleMap map = mapOf(tracker);
        awaitOneMarker(map);
        Marker marker = map.getMarkers().get(0);
        assertPosition(28.55, 77.25, marker.getPosition());
        assertTrue(shadowOf(marker.getIcon().getBitmap()).getDescription().contains("ic_power_full"));
        assertEquals(15f, map.getCameraPosition().zoom, 0);
        assertEquals("Заряд: 95%", text(tracker, R.id.tracker_device_battery));
        assertEquals("28.55", text(tracker, R.id.last_location_lat));
        assertEquals("Скорость: 35 км/ч", text(tracker, R.id.tracker_device_speed));
        runAddressService(tracker);
        assertEquals("Street at 28.55,77.25;", text(tracker, R.id.tracker_device_address));

        // two new fixes are not yet a trail: the screen gathers more than two first
        position(28.56, 77.26, 40, now - 50);
        position(28.565, 77.265, 45, now - 40);
        poll();
        assertTrue(map.getPolylines().isEmpty());
        position(28.57, 77.27, 50, now - 20);
        poll();
        assertEquals(1, map.getPolylines().size());
        List<LatLng> trail = map.getPolylines().get(0).getPoints();
        assertEquals(3, trail.size());
        assertPosition(28.56, 77.26, trail.get(0));
        assertPosition(28.57, 77.27, trail.get(2));
        assertPosition(28.57, 77.27, marker.getPosition());
        assertPosition(28.57, 77.27, map.getCameraPosition().target);
        assertEquals("28.57", text(tracker, R.id.last_location_lat));
        assertEquals("77.27", text(tracker, R.id.last_location_lng));
        assertEquals("Скорость: 50 км/ч", text(tracker, R.id.tracker_device_speed));
        runAddressService(tracker);
        assertEquals("Street at 28.57,77.27;", text(tracker, R.id.tracker_device_address));
    }

    /**
     * Paused (a dialog over it) after the last point is taken in but before the battery answer
     * that places the marker is: resumed, the screen polls again, and the trail's newest point
     * gets the marker.
     */
    /**
     * Paused (a dialog over it) after the last point is taken in but before the battery answer
     * that places the marker is: resumed, the screen polls again, and the trail's newest point
     * gets the marker.
     */
    @Test
    public void pausedBeforeTheMarkerIsPlacedPollsOnResumeAndMarksTheTrail() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        position(28.55, 77.25, 35, now - 60);
        signIn();
        CountDownLatch hold = hold();
        ActivityController<TrackerActivity> tracker = Robolectric.buildActivity(TrackerActivity.class,
                new Intent().putExtra("activated_device", device(CAR, "Car"))).setup();
        hold.countDown();
        drain();
        hold = hold();
        // The last point is taken in; the battery request waits behind the hold.
        shadowOf(getMainLooper()).idle();
        hold.countDown();
        drain();
        position(28.56, 77.26, 40, now - 50);
        position(28.565, 77.265, 45, now - 40);
        position(28.57, 77.27, 50, now - 20);
        tracker.pause().resume();
        // the poll that the resume starts, and its answer
        shadowOf(getMainLooper()).idle();
        drain();
        shadowOf(getMainLooper()).idle();
        GoogleMap map = mapOf(tracker.get());
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals(1, map.getMarkers().size());
        assertPosition(28.57, 77.27, map.getMarkers().get(0).getPosition());
    }

    /** Holds the background requests until the returned latch is counted down. */
    private static CountDownLatch hold() {
        final CountDownLatch hold = new CountDownLatch(1);
        Utils.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return hold;
    }

    /** Waits, leaving the main thread's queue alone, until the background requests are answered. */
    private static void drain() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Utils.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private void position(double lat, double lng, int speed, long time) throws Exception {
        report("position", "{\"SerialNumber\":\"" + CAR + "\",\"Lat\":" + lat
                + ",\"Lng\":" + lng + ",\"UpMode\":1,\"Sates\":8,\"Speed\":" + speed
                + ",\"Time\":" + time + "}");
    }

    /** Lets the screen's eight-second poll run and its answer arrive (the requests run in turn). */
    private static void poll() throws Exception {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
        final boolean[] answered = new boolean[1];
        Utils.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                answered[0] = true;
            }
        });
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answered[0];
            }
        });
        shadowOf(getMainLooper()).idle();
    }

    private static void assertPosition(double lat, double lng, LatLng position) {
        assertEquals(lat, position.latitude, 1e-9);
        assertEquals(lng, position.longitude, 1e-9);
    }
}
