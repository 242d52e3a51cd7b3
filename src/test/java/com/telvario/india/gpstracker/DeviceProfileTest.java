/*
 * Checks the device profile screen, with StreetGeocoder shadowing the geocoder. After the server
 * is fed a position and a battery report, the screen shows them with Russian labels and a
 * looked-up address, and "track now" hands the device to the navigation screen. A device with no
 * points only gets a "No Data" toast and starts no service.
 */
package com.telvario.india.gpstracker;

import android.content.Intent;

import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.ui.DeviceProfileActivity;
import com.telvario.india.gpstracker.ui.NavigatingActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = StreetGeocoder.class)
public class DeviceProfileTest extends AppTestBase {

    @Test
    public void profileShowsLastPositionBatteryAndAddressAndTracksNow() throws Exception {
        // Epoch seconds one minute ago. The shown time is formatted from time * 1000 milliseconds.
        long time = System.currentTimeMillis() / 1000 - 60;
        // UpMode 1 is the mode the screen labels as GPS.
        report("position", "{\"SerialNumber\":\"860001000000011\",\"Lat\":28.55,"
                + "\"Lng\":77.25,\"UpMode\":1,\"Sates\":8,\"Speed\":42,\"Time\":" + time + "}");
        report("power", "{\"SerialNumber\":\"860001000000011\",\"Power\":95}");
        signIn();
        final DeviceProfileActivity profile = start(DeviceProfileActivity.class,
                new Intent().putExtra("gps_device", device("860001000000011", "Car")));
        assertEquals("Car", text(profile, R.id.device_display_name));
        // Battery and position come in separate reports, so the wait holds until both are shown.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(profile, R.id.tracker_device_battery).equals("Заряд: 95%")
                        && text(profile, R.id.last_location_lat).equals("Широта: 28.55");
            }
        });
        assertEquals("Долгота: 77.25", text(profile, R.id.last_location_lng));
        assertEquals("Режим: GPS", text(profile, R.id.tracker_device_mode));
        assertEquals("Спутники: 8", text(profile, R.id.tracker_device_satellite));
        assertEquals("Скорость: 42 км/ч", text(profile, R.id.tracker_device_speed));
        // The pattern and default locale must match the screen's formatting. K is the hour from 0
        // to 11 and a is the AM/PM marker.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy K.mma", Locale.getDefault()).format(time * 1000L),
                text(profile, R.id.tracker_device_time));
        runAddressService(profile);
        assertEquals("Street at 28.55,77.25;", text(profile, R.id.tracker_device_address));

        click(profile, R.id.track_now_btn);
        Intent next = nextStarted(profile, NavigatingActivity.class);
        assertEquals("860001000000011",
                ((GPSDevice) next.getSerializableExtra("activated_device")).getSerialNumber());
    }

    @Test
    public void deviceWithoutPointsSaysNoData() throws Exception {
        signIn();
        final DeviceProfileActivity profile = start(DeviceProfileActivity.class,
                new Intent().putExtra("gps_device", device("860001000000033", "Pet")));
        waitForToast("No Data");
        // Without a point, no address lookup service is started.
        assertNull(shadowOf(profile).getNextStartedService());
    }
}
