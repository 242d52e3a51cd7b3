package com.telvario.india.gpstracker;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.TextView;

import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.service.FetchAddressIntentService;
import com.telvario.india.gpstracker.ui.DeviceProfileActivity;
import com.telvario.india.gpstracker.ui.NavigatingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = DeviceProfileTest.StreetGeocoder.class)
public class DeviceProfileTest extends AppTestBase {

    @Test
    public void profileShowsLastPositionBatteryAndAddressAndTracksNow() throws Exception {
        long time = System.currentTimeMillis() / 1000 - 60;
        MainScreenTest.report(mServer, "position", "{\"SerialNumber\":\"860001000000011\",\"Lat\":28.55,"
                + "\"Lng\":77.25,\"UpMode\":1,\"Sates\":8,\"Time\":" + time + "}");
        MainScreenTest.report(mServer, "power", "{\"SerialNumber\":\"860001000000011\",\"Power\":95}");
        signIn();
        final DeviceProfileActivity profile = start(DeviceProfileActivity.class,
                new Intent().putExtra("gps_device", device("860001000000011", "Car")));
        assertEquals("Car", text(profile, R.id.device_display_name));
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
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "No Data".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(shadowOf(profile).getNextStartedService());
    }

    static GPSDevice device(String serialNumber, String name) {
        GPSDevice device = new GPSDevice();
        device.setSerialNumber(serialNumber);
        device.setDisplayName(name);
        return device;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs the address lookup that the screen started (Robolectric does not run services itself).
     */
    static void runAddressService(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedService();
                return started[0] != null;
            }
        });
        assertEquals(FetchAddressIntentService.class.getName(), started[0].getComponent().getClassName());
        Robolectric.buildIntentService(FetchAddressIntentService.class, started[0]).create().handleIntent();
        shadowOf(getMainLooper()).idle();
    }

    /** Android's Geocoder answering one street line naming the point asked for. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Street at " + lat + "," + lng);
            return Collections.singletonList(address);
        }
    }
}
