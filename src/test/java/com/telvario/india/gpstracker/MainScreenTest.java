/*
 * Checks the main screen. The device list is stored and shown, and tapping a device toggles its
 * marker with a battery icon, camera zoom and an activated mark. The map-type, zoom and
 * full-screen controls work, and each drawer item opens its screen with the active device.
 * Recreating the screen keeps one copy of each device. With a stale token, the stored list shows
 * first, and the server's names are applied only on the main thread. Helpers wait for rows and
 * calls, run drawer animation frames and space taps one second apart.
 */
package com.telvario.india.gpstracker;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.telvario.india.gpstracker.adapter.DeviceAdapter;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.ui.DeviceProfileActivity;
import com.telvario.india.gpstracker.ui.LocationHistoryActivity;
import com.telvario.india.gpstracker.ui.MainActivity;
import com.telvario.india.gpstracker.ui.NavigatingActivity;
import com.telvario.india.gpstracker.ui.NotificationsActivity;
import com.telvario.india.gpstracker.ui.OnlineCommandActivity;
import com.telvario.india.gpstracker.ui.SettingActivity;
import com.telvario.india.gpstracker.ui.TrackerActivity;
import com.telvario.india.gpstracker.ui.ZoneAlertsActivity;
import com.telvario.india.gpstracker.utils.DataUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    @Test
    public void devicesAreStoredAndATappedDeviceShowsItsMarkerWithBattery() throws Exception {
        // This position report carries only coordinates.
        report("position", "{\"SerialNumber\":\"860001000000011\",\"Lat\":28.55,\"Lng\":77.25}");
        report("power", "{\"SerialNumber\":\"860001000000011\",\"Power\":95}");
        MainActivity main = openMain();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_devices);
        List<GPSDevice> stored = AppApplication.getNewSession().getGPSDeviceDao().loadAll();
        // The server lists three devices, and each is stored with the current user's id.
        assertEquals(3, stored.size());
        assertEquals(DataUtil.getUser().getId().longValue(), stored.get(2).getUserId());
        assertEquals("Pet", ((TextView) list.getChildAt(2).findViewById(R.id.device_item_display_name)).getText());

        GoogleMap map = mapOf(main);
        tapLater(list, 0);
        awaitOneMarker(map);
        Marker marker = map.getMarkers().get(0);
        assertEquals(28.55, marker.getPosition().latitude, 1e-9);
        assertEquals(77.25, marker.getPosition().longitude, 1e-9);
        // The icon for 95% battery is the bitmap drawn from ic_power_full.
        assertTrue(shadowOf(marker.getIcon().getBitmap()).getDescription().contains("ic_power_full"));
        // Selecting a device zooms the camera to 15.
        assertEquals(15f, map.getCameraPosition().zoom, 0);
        assertTrue(list.getChildAt(0).findViewById(R.id.device_item_activated).isShown());

        map.performMarkerClick(marker);
        Intent profile = nextStarted(main, DeviceProfileActivity.class);
        assertEquals("Car", ((GPSDevice) profile.getSerializableExtra("gps_device")).getDisplayName());

        // A second tap on the same row deselects it and removes its marker.
        tapLater(list, 0);
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void mapControlsWorkAndDrawerItemsOpenTheirScreens() throws Exception {
        MainActivity main = openMain();
        GoogleMap map = mapOf(main);
        click(main, R.id.iv_map_type_switch);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        click(main, R.id.iv_map_type_switch);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        float zoom = map.getCameraPosition().zoom;
        click(main, R.id.iv_zoom_up);
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0);
        click(main, R.id.iv_zoom_down);
        assertEquals(zoom, map.getCameraPosition().zoom, 0);
        click(main, R.id.iv_map_screen_switch);
        assertFalse(main.getSupportActionBar().isShowing());
        click(main, R.id.iv_map_screen_switch);
        assertTrue(main.getSupportActionBar().isShowing());

        // Listed in drawer order, so index i is both the menu position and the expected screen.
        // Each screen receives the device named Car.
        Class<?>[] screens = {TrackerActivity.class, NavigatingActivity.class, LocationHistoryActivity.class,
                OnlineCommandActivity.class, SettingActivity.class, NotificationsActivity.class,
                ZoneAlertsActivity.class};
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        ListView menu = (ListView) main.findViewById(R.id.nav_menu_view);
        for (int i = 0; i < screens.length; i++) {
            drawer.openDrawer(GravityCompat.START);
            // The drawer slide must finish before the item click, and again after it, before the
            // started screen is read.
            settle(drawer);
            menu.performItemClick(menu.getChildAt(i), i, menu.getAdapter().getItemId(i));
            settle(drawer);
            Intent next = nextStarted(main, screens[i]);
            assertEquals("Car", ((GPSDevice) next.getSerializableExtra("activated_device")).getDisplayName());
        }
    }

    @Test
    public void mainScreenOpenedAgainKeepsOneCopyOfEachDevice() throws Exception {
        signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForRows(main.get());
        // Recreating runs onCreate again and lists the devices a second time. The counts that
        // follow require 3 and not 6.
        main.recreate();
        final RecyclerView list = waitForRows(main.get());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the server's answer is taken in as well
                return AppApplication.getOkHttpClient().dispatcher().runningCallsCount() == 0;
            }
        });
        shadowOf(getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(3, AppApplication.getNewSession().getGPSDeviceDao().loadAll().size());
    }

    /**
     * Opened again with a stale token: the stored list is shown, the token renewed and the list
     * set up again; the server's names are taken in on the main thread, and a tap toggles once.
     */
    @Test
    public void staleTokenReloadTakesServerNamesOnTheMainThreadAndTapsToggleOnce() throws Exception {
        report("position", "{\"SerialNumber\":\"860001000000011\",\"Lat\":28.55,\"Lng\":77.25}");
        openMain();
        // Waits for the calls without idling, so their callbacks stay queued on the main thread.
        awaitCalls();
        shadowOf(getMainLooper()).idle();
        DataUtil.getUser().setToken("stale");
        // Renames the first in-memory device so the test can tell when the server's name is
        // applied.
        DataUtil.getUser().getGPSDeviceList().get(0).setDisplayName("Old car");
        MainActivity main = start(MainActivity.class, null);
        final RecyclerView list = waitForRows(main);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !"stale".equals(DataUtil.getUser().getToken())
                        && AppApplication.getOkHttpClient().dispatcher().runningCallsCount() == 0;
            }
        });
        // The retry after the renewal lists again; its answer must wait for the main thread.
        for (int i = 0; AppApplication.getOkHttpClient().dispatcher().runningCallsCount() == 0; i++) {
            assertTrue(i < 100);
            shadowOf(getMainLooper()).runOneTask();
        }
        awaitCalls();
        // The call has finished, but its main-thread callback has not run yet, so the adapter
        // still holds the old name.
        assertEquals("Old car", ((DeviceAdapter) list.getAdapter()).getItem(0).getDisplayName());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 3 && "Car".equals(((TextView) list.getChildAt(0)
                        .findViewById(R.id.device_item_display_name)).getText().toString());
            }
        });

        GoogleMap map = mapOf(main);
        tapLater(list, 0);
        awaitOneMarker(map);
        tapLater(list, 0);
        // a second run of the tap would ask for the point and the battery again and mark it anew
        for (int i = 0; i < 3; i++) {
            awaitCalls();
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(map.getMarkers().isEmpty());
    }

    /** Waits, leaving the main thread's queue alone, until no request of the app is running. */
    private static void awaitCalls() throws Exception {
        // At 10 ms a step, the wait gives up after about ten seconds.
        for (int i = 0; AppApplication.getOkHttpClient().dispatcher().runningCallsCount() > 0; i++) {
            assertTrue(i < 1000);
            Thread.sleep(10);
        }
    }

    private MainActivity openMain() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class, null);
        waitForRows(main);
        return main;
    }

    private static RecyclerView waitForRows(MainActivity main) throws Exception {
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_devices);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three rows, one per device from the server.
                return list.getChildCount() >= 3;
            }
        });
        return list;
    }

    /** Runs the frames of the drawer's slide, as drawing would. */
    private static void settle(DrawerLayout drawer) {
        // Fifty frames of 20 ms give one second of animation.
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /** A finger tap on a row of the device list, a while after any earlier one. */
    private static void tapLater(RecyclerView list, int position) {
        // One second of main-looper time passes first, so work an earlier tap posted with a delay
        // of up to one second runs before this tap.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(list, position);
    }
}
