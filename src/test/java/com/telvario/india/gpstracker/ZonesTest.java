/*
 * Drives one device's zone alerts screen under Robolectric, using the base class's report and post
 * calls: it lists zones with the device's distance, deletes one after a confirmation dialog and
 * refreshes from the menu. Answers arrive off the main thread, so checks wait with waitUntil on
 * the rows, the latest toast and the latest dialog rather than asserting at once.
 */
package com.telvario.india.gpstracker;

import android.location.Location;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvario.india.gpstracker.ui.ZoneAlertsActivity;
import com.telvario.india.gpstracker.utils.DataUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ZonesTest extends AppTestBase {

    @Test
    public void listWithDistanceDeleteWithConfirmationAndRefresh() throws Exception {
        // The position is reported before the screen opens, so the first load can already show the
        // device's distance.
        report("position", "{\"SerialNumber\":\"860001000000011\",\"Lat\":28.6129,\"Lng\":77.2295}");
        final ZoneAlertsActivity zones = openFromDrawer(6, ZoneAlertsActivity.class);
        // Seeded zone "Home": center 28.6315,77.2167, edge 28.636,77.2167; the device is at India Gate.
        float[] toCenter = new float[1];
        float[] radius = new float[1];
        Location.distanceBetween(28.6129, 77.2295, 28.6315, 77.2167, toCenter);
        Location.distanceBetween(28.6315, 77.2167, 28.636, 77.2167, radius);
        // Each distance is truncated to whole metres before subtracting, so the row must show the
        // distance to the zone's edge; roughly 2412 m to the center less about 499 m of radius,
        // near 1913m.
        final String distance = ((int) toCenter[0] - (int) radius[0]) + "m";
        // The list fills from a background answer, so this polls until the first row carries the
        // expected distance.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = list(zones).getChildAt(0);
                return row != null && distance.equals(text(row, R.id.zone_device_distance));
            }
        });
        View row = list(zones).getChildAt(0);
        assertEquals("Home", text(row, R.id.zone_name));
        assertEquals("Safe Zone", text(row, R.id.zone_type_name));
        // Once the rows are shown, no dialog may be left up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // This only reveals the row's own delete button, as the next assertion checks; nothing is
        // deleted until the dialog is confirmed.
        click(zones, R.id.btn_remove_zone);
        row = list(zones).getChildAt(0);
        assertTrue(row.findViewById(R.id.btn_real_remove_zone).isShown());
        row.findViewById(R.id.btn_real_remove_zone).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Удалить Home ?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All three must hold together: the success toast, an empty adapter and no dialog
                // still showing.
                return "Success".equals(ShadowToast.getTextOfLatestToast()) && list(zones).getAdapter().isEmpty()
                        && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertNoZonesShown(zones);

        // Another client of the account adds a zone for the device; the menu's refresh shows it.
        JSONObject school = new JSONObject(post("GeoFence/PutGeoFence",
                "\"Name\":\"School\",\"Points\":\"28.6129,77.2295_28.6139,77.2295\",\"Type\":1"));
        // The fence Id from PutGeoFence's answer binds it to the device; ZoneType 3 is what the
        // row later shows as Danger Zone.
        post("GeoFence/Bind", "\"BindFenceId\":" + school.getInt("Id")
                + ",\"SerialNumber\":\"860001000000011\",\"ZoneType\":3,\"IsEnter\":1,\"IsLeave\":0");
        // The screen does not pick up the new zone until the menu refresh.
        shadowOf(zones).clickMenuItem(R.id.menu_refresh);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = list(zones).getChildAt(0);
                return row != null && "School".equals(text(row, R.id.zone_name));
            }
        });
        assertEquals("Danger Zone", text(list(zones).getChildAt(0), R.id.zone_type_name));
        // The device stands on School's first point, and the row reads 0m.
        assertEquals("0m", text(list(zones).getChildAt(0), R.id.zone_device_distance));
    }

    /**
     * Cancelling the confirmation deletes nothing; a device without zones (the service's
     * NullValue) shows the empty text; a refused token keeps the list and leaves no loading
     * dialog up.
     */
    @Test
    public void cancelledDeleteNoZonesAndRefusedToken() throws Exception {
        final ZoneAlertsActivity zones = openFromDrawer(6, ZoneAlertsActivity.class);
        awaitRows(zones, 1);
        click(zones, R.id.btn_remove_zone);
        list(zones).getChildAt(0).findViewById(R.id.btn_real_remove_zone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(zones).clickMenuItem(R.id.menu_refresh);
        awaitRows(zones, 1);

        ZoneAlertsActivity pet = start(ZoneAlertsActivity.class, new android.content.Intent()
                .putExtra("activated_device", device("860001000000033", "Pet")));
        awaitRows(pet, 0);
        assertNoZonesShown(pet);

        // With the token replaced the refresh is refused; the one row must stay and no dialog may
        // remain up.
        DataUtil.getUser().setToken("stale");
        shadowOf(zones).clickMenuItem(R.id.menu_refresh);
        awaitRows(zones, 1);
    }

    private static void awaitRows(final ZoneAlertsActivity zones, final int count) throws Exception {
        // Runs pending main-thread work first, so the check follows whatever the last click or
        // start posted.
        shadowOf(getMainLooper()).idle();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing() && list(zones).getAdapter().getCount() == count;
            }
        });
    }

    private static void assertNoZonesShown(ZoneAlertsActivity zones) {
        TextView empty = (TextView) list(zones).getEmptyView();
        assertTrue(empty.isShown());
        assertEquals("Нету данных", empty.getText().toString());
    }

    private static ListView list(ZoneAlertsActivity zones) {
        return ((ListFragment) zones.getSupportFragmentManager().findFragmentById(R.id.list)).getListView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
