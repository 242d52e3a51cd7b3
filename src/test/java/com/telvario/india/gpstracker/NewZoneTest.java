/*
 * Robolectric tests of the zone editor opened from the zone list, checked against the service's
 * own zone records. One test builds a circle zone by address search, map panning and the radius
 * bar. It checks the validation toasts, saves with two bound devices, then reopens and edits the
 * zone. The other test covers a device that fails to bind, a second save that succeeds, and
 * editing a zone that has been deleted on the service side. The helpers start the editor from the
 * intent the list launched, wait for the save to finish, hand the result back to the list, and
 * look up a device's zones through the service.
 */
package com.telvario.india.gpstracker;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.telvario.india.gpstracker.ui.NewZoneActivity;
import com.telvario.india.gpstracker.ui.ZoneAlertsActivity;
import com.telvario.india.gpstracker.utils.DataUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.Callable;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so the options panel's device list has room for its rows. */
@Config(qualifiers = "h1200dp")
public class NewZoneTest extends AppTestBase {

    @Test
    public void newZoneIsSavedAndBoundThenEditedAndListed() throws Exception {
        // A locale whose decimal separator is a comma.
        Locale.setDefault(Locale.GERMANY);
        // The drawer entry at index 6 opens the zone list, which starts with one seeded zone.
        final ZoneAlertsActivity zones = openFromDrawer(6, ZoneAlertsActivity.class);
        awaitZones(zones, 1);
        shadowOf(zones).clickMenuItem(R.id.alert_add_new_zone);
        final NewZoneActivity zone = open(zones);
        GoogleMap map = mapOf(zone);
        Circle circle = map.getCircles().get(0);
        // A new zone starts with a 500 m circle.
        assertEquals(500, circle.getRadius(), 0);

        click(zone, R.id.btn_search);
        type(zone, R.id.search_view_address, "india gate");
        final ListView suggestions = (ListView) zone.findViewById(R.id.suggestion_address_list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The query "india gate" yields exactly one suggestion, and choosing it centers
                // the circle on that place.
                return suggestions.isShown() && suggestions.getCount() == 1;
            }
        });
        shadowOf(suggestions).performItemClick(0);
        assertEquals(new LatLng(28.6129, 77.2295), circle.getCenter());
        LatLng place = new LatLng(28.614, 77.23);
        // Panning the map moves the circle's center along with the camera.
        map.moveCamera(CameraUpdateFactory.newLatLng(place));
        assertEquals(place, circle.getCenter());
        ((SeekBar) zone.findViewById(R.id.sb_radius_control)).setProgress(800);
        assertEquals(800, circle.getRadius(), 0);
        zone.findViewById(R.id.btn_danger_zone).performClick();
        zone.findViewById(R.id.btn_on_enter).performClick();

        // An empty name is rejected first, and only then the lack of bound devices.
        click(zone, R.id.btn_new_zone_save);
        assertEquals("Zone name can not be empty", ShadowToast.getTextOfLatestToast());
        type(zone, R.id.edit_new_zone_name, "School");
        click(zone, R.id.btn_new_zone_save);
        assertEquals("Please bind at least one device.", ShadowToast.getTextOfLatestToast());
        RecyclerView devices = (RecyclerView) zone.findViewById(R.id.new_zone_users);
        tap(devices, 0);
        tap(devices, 1);
        saveAndReturn(zones, zone);
        awaitZones(zones, 2);

        JSONObject bound = zoneOf(BIKE, "School");
        // The danger option and the on-enter box are stored as ZoneType 3, IsEnter 1 and IsLeave
        // 0.
        assertEquals(3, bound.getInt("ZoneType"));
        assertEquals(1, bound.getInt("IsEnter"));
        assertEquals(0, bound.getInt("IsLeave"));
        // The center where the map was panned, and an edge point on its latitude.
        assertTrue(bound.getString("Points").startsWith("28.614000,77.230000_28.614000,77.23"));
        assertEquals("School", zoneOf(CAR, "School").getString("FenceName"));

        // Tapping the listed zone opens it for editing with its settings and bound devices.
        ListView list = ((ListFragment) zones.getSupportFragmentManager().findFragmentById(R.id.list)).getListView();
        // Row 0 is the seeded zone, so the new zone is row 1.
        shadowOf(list).performItemClick(1);
        final NewZoneActivity edit = open(zones);
        assertEquals("School", ((EditText) edit.findViewById(R.id.edit_new_zone_name)).getText().toString());
        assertTrue(((RadioButton) edit.findViewById(R.id.btn_danger_zone)).isChecked());
        // The radius read back may differ from 800 by up to 2.
        assertEquals(800, ((SeekBar) edit.findViewById(R.id.sb_radius_control)).getProgress(), 2);
        assertEquals(800, mapOf(edit).getCircles().get(0).getRadius(), 2);
        assertTrue(((CheckBox) edit.findViewById(R.id.btn_on_enter)).isChecked());
        final RecyclerView users = (RecyclerView) edit.findViewById(R.id.new_zone_users);
        // The bound devices are marked only after a later load, so the test waits for the marks
        // before checking them.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activated(users, 0) && activated(users, 1);
            }
        });
        assertFalse(activated(users, 2));
        type(edit, R.id.edit_new_zone_name, "School gate");
        edit.findViewById(R.id.btn_on_leave).performClick();
        // This tap removes the second device, so only CAR keeps the renamed zone and CAR no longer
        // lists it under the old name.
        tap(users, 1);
        saveAndReturn(zones, edit);
        awaitZones(zones, 2);
        assertEquals(1, zoneOf(CAR, "School gate").getInt("IsLeave"));
        assertNull(zoneOf(CAR, "School"));
        assertNull(zoneOf(BIKE, "School gate"));
    }

    /**
     * Paused and resumed before saving, the screen still binds every device. A device that the
     * service refuses stops the save with an error, and saving again binds from the first device.
     * Editing a zone that another client has deleted ends in an error too.
     */
    @Test
    public void refusedBindAndDeleteShowAnErrorAndASecondSaveBindsAll() throws Exception {
        final ZoneAlertsActivity zones = openFromDrawer(6, ZoneAlertsActivity.class);
        awaitZones(zones, 1);
        // The stored list still holds a device that the service no longer has.
        DataUtil.getUser().getGPSDeviceList().add(device("860001000000044", "Van"));
        shadowOf(zones).clickMenuItem(R.id.alert_add_new_zone);
        NewZoneActivity zone = Robolectric.buildActivity(NewZoneActivity.class,
                nextStarted(zones, NewZoneActivity.class)).setup().pause().resume().get();
        shadowOf(getMainLooper()).idle();
        type(zone, R.id.edit_new_zone_name, "Gym");
        RecyclerView devices = (RecyclerView) zone.findViewById(R.id.new_zone_users);
        tap(devices, 0);
        tap(devices, 3);
        click(zone, R.id.btn_new_zone_save);
        awaitError("Bind zone failure");
        // CAR was bound before the failing device, so its zone exists even though the save failed.
        assertNotNull(zoneOf(CAR, "Gym"));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();

        type(zone, R.id.edit_new_zone_name, "Park");
        // The failing device is tapped off and the second device is tapped on, and the save binds
        // both CAR and BIKE.
        tap(devices, 3);
        tap(devices, 1);
        saveAndReturn(zones, zone);
        assertNotNull(zoneOf(CAR, "Park"));
        assertNotNull(zoneOf(BIKE, "Park"));

        // Three zones: the seeded one, Gym (created even though its save failed) and Park.
        awaitZones(zones, 3);
        ListView list = ((ListFragment) zones.getSupportFragmentManager().findFragmentById(R.id.list)).getListView();
        // The seeded Home, deleted by another client while it is open for editing.
        shadowOf(list).performItemClick(0);
        final NewZoneActivity edit = open(zones);
        final RecyclerView users = (RecyclerView) edit.findViewById(R.id.new_zone_users);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activated(users, 0);
            }
        });
        // The zone is removed on the service while it is open in the editor, so this save fails
        // with a delete error.
        post("GeoFence/DelGeoFence", "\"FenceId\":501");
        click(edit, R.id.btn_new_zone_save);
        awaitError("Delete zone failure");
    }

    private static void awaitError(final String title) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The latest dialog is read on every poll because the error dialog may replace
                // earlier ones.
                SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
                return dialog.getAlerType() == SweetAlertDialog.ERROR_TYPE
                        && title.equals(((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            }
        });
    }

    private static NewZoneActivity open(ZoneAlertsActivity zones) throws Exception {
        // The editor is built from the intent the list actually started, so it receives the extras
        // the list passed.
        NewZoneActivity zone = Robolectric.buildActivity(NewZoneActivity.class,
                nextStarted(zones, NewZoneActivity.class)).setup().get();
        shadowOf(getMainLooper()).idle();
        return zone;
    }

    /** Saves, waits for the screen to close and hands its result back to the zone list. */
    private static void saveAndReturn(ZoneAlertsActivity zones, final NewZoneActivity zone) throws Exception {
        click(zone, R.id.btn_new_zone_save);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return zone.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(zone).getResultCode());
        // receiveResult matches the result to the request the list started for result, so the
        // list's own result handling runs.
        Intent request = shadowOf(zones).getNextStartedActivityForResult().intent;
        shadowOf(zones).receiveResult(request, Activity.RESULT_OK, null);
    }

    private static void awaitZones(final ZoneAlertsActivity zones, final int count) throws Exception {
        // Runs the posted work first, then polls until the list adapter holds the expected count.
        shadowOf(getMainLooper()).idle();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListFragment list = (ListFragment) zones.getSupportFragmentManager().findFragmentById(R.id.list);
                return list.getListAdapter().getCount() == count;
            }
        });
    }

    /** The device's zone of that name as the service lists it, or null. */
    private JSONObject zoneOf(String serialNumber, String name) throws Exception {
        JSONArray list = new JSONArray(post("GeoFence/GetGeoFencesByDevice",
                "\"SerialNumber\":\"" + serialNumber + "\""));
        for (int i = 0; i < list.length(); i++) {
            // optString gives an empty string when a record has no name, so such records simply do
            // not match.
            if (name.equals(list.getJSONObject(i).optString("FenceName"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean activated(RecyclerView devices, int position) {
        // getChildAt counts laid-out rows from the top, which is why the tall-screen qualifier
        // keeps every device row laid out.
        return devices.getChildAt(position).findViewById(R.id.device_item_activated).isShown();
    }
}
