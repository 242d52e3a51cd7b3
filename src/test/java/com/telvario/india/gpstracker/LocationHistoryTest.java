/*
 * Checks the location-history screen. Points are fed to the server, and a day and a time range are
 * picked through the real picker dialogs. A search then shows a confirm dialog, and confirming
 * plays the points back as markers and a line on the map. The first test pages through more than
 * one page of points, ignores a cancelled search's points, and centres on a tapped point and
 * resolves its address through the address intent service. The second checks a reversed time
 * range, a day with no points, and a stale token that is renewed. Helpers poll for SweetAlert
 * dialogs by title and fetch the map through its async callback.
 */
package com.telvario.india.gpstracker;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.telvario.india.gpstracker.service.FetchAddressIntentService;
import com.telvario.india.gpstracker.ui.LocationHistoryActivity;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = StreetGeocoder.class)
public class LocationHistoryTest extends AppTestBase {

    @Test
    public void searchPagesThroughPlaysBackAndShowsATappedPoint() throws Exception {
        Calendar yesterday = day(-1);
        // Seven hours and thirty seconds after the calendar's time, in epoch seconds.
        long seven = yesterday.getTimeInMillis() / 1000 + 7 * 3600 + 30;
        // Two GPS fixes (in the line, without a dot marker) before a distinctive LBS point.
        position(28.62, 77.2, 1, seven);
        position(28.62, 77.21, 1, seven + 3600);
        // UpMode 2 marks the LBS point. At 07:00:30 plus six hours, it is 13:00:30, which the
        // tapped marker later shows as "1:00 PM".
        position(28.7, 77.1, 2, seven + 6 * 3600);
        LocationHistoryActivity history = openFromDrawer(2, LocationHistoryActivity.class);
        pickDay(history, yesterday);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(yesterday.getTime()),
                text(history, R.id.location_history_day_indicator));
        pickTime(history, R.id.location_history_start_time_indicator, 6, 0);
        pickTime(history, R.id.location_history_end_time_indicator, 20, 30);
        assertEquals("6:00 AM", text(history, R.id.location_history_start_time_indicator));
        assertEquals("8:30 PM", text(history, R.id.location_history_end_time_indicator));

        // A first search's playback is cancelled; its points are not played with the next one's.
        click(history, R.id.location_history_search_btn);
        awaitTitle("Просмотр истории данных").findViewById(R.id.cancel_button).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(history, R.id.location_history_search_btn);
        awaitTitle("Просмотр истории данных").findViewById(R.id.confirm_button).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(visible(history, R.id.location_history_information));
        // 06:00 to 20:30 holds about 87 points at one per 10 minutes: more than one page of 50.
        GoogleMap map = map(history);
        List<Marker> markers = map.getMarkers();
        assertTrue(markers.size() > 80);
        // The line has two more points than there are markers: the two GPS fixes are drawn in the
        // line without a marker.
        assertEquals(markers.size() + 2, map.getPolylines().get(0).getPoints().size());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy:", Locale.US).format(yesterday.getTime()),
                text(history, R.id.i_location_history_date));
        // The first point shown falls between 6:00 and 6:19 AM.
        assertTrue(text(history, R.id.i_location_history_time).matches("6:[01]\\d AM"));

        Marker tapped = null;
        for (Marker m : markers) {
            // Keeps the last marker found at the LBS point's position.
            tapped = m.getPosition().equals(new LatLng(28.7, 77.1)) ? m : tapped;
        }
        assertTrue(map.performMarkerClick(tapped));
        assertEquals("1:00 PM", text(history, R.id.i_location_history_time));
        assertEquals(tapped.getPosition(), map.getCameraPosition().target);
        Intent lookup = null;
        // Drains every started service and keeps the last one, which is the address lookup for the
        // tapped point.
        for (Intent i; (i = shadowOf(history).getNextStartedService()) != null; ) {
            lookup = i;
        }
        // Runs the lookup synchronously with that intent, then idles so its result reaches the
        // screen.
        Robolectric.buildIntentService(FetchAddressIntentService.class, lookup).create().handleIntent();
        shadowOf(getMainLooper()).idle();
        assertEquals("Street at 28.7,77.1;", text(history, R.id.i_location_history_address));
    }

    /**
     * An end before the start is refused without a request; a day without points ends paging at
     * once with "no data"; a refused token is renewed, and the next search goes through.
     */
    @Test
    public void refusedRangeEmptyDayAndStaleToken() throws Exception {
        LocationHistoryActivity history = openFromDrawer(2, LocationHistoryActivity.class);
        // An end of 9:59 before a start of 10:00 is refused with a toast, and no SweetAlert
        // progress dialog opens.
        pickTime(history, R.id.location_history_start_time_indicator, 10, 0);
        pickTime(history, R.id.location_history_end_time_indicator, 9, 59);
        click(history, R.id.location_history_search_btn);
        assertEquals("Конец времени не должен быть раньше начала.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof cn.pedant.SweetAlert.SweetAlertDialog);

        pickTime(history, R.id.location_history_end_time_indicator, 23, 59);
        // Ten days back has no points, so the search ends with the "no history" dialog.
        pickDay(history, day(-10));
        click(history, R.id.location_history_search_btn);
        awaitTitle("Истории данных нет").dismiss();

        pickDay(history, day(-1));
        DataUtil.getUser().setToken("stale");
        click(history, R.id.location_history_search_btn);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done when the token has been replaced and the progress dialog has closed.
                return !"stale".equals(DataUtil.getUser().getToken()) && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // The renewal shows the token-failure toast, and a fresh search afterwards opens the
        // playback dialog again.
        assertEquals(history.getString(R.string.validation_token_failure), ShadowToast.getTextOfLatestToast());
        click(history, R.id.location_history_search_btn);
        awaitTitle("Просмотр истории данных");
    }

    private void position(double lat, double lng, int mode, long time) throws Exception {
        report("position", "{\"SerialNumber\":\"860001000000011\",\"Lat\":" + lat
                + ",\"Lng\":" + lng + ",\"UpMode\":" + mode + ",\"Time\":" + time + "}");
    }

    /** Opens the day picker from its indicator, selects the day and confirms it, as a user does. */
    private static void pickDay(LocationHistoryActivity history, Calendar day) {
        click(history, R.id.location_history_day_indicator);
        // The pickers live in the framework fragment manager, not the support one.
        DatePickerDialog picker = (DatePickerDialog) history.getFragmentManager().findFragmentByTag("datePickerDialog");
        // Calendar.MONTH is zero-based and is passed on unchanged.
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getView().findViewById(R.id.ok).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Opens the time picker from the indicator, sets the dial and confirms it. */
    private static void pickTime(LocationHistoryActivity history, int indicator, int hour, int minute) {
        click(history, indicator);
        TimePickerDialog picker = (TimePickerDialog) history.getFragmentManager().findFragmentByTag("timePickerDialog");
        ((RadialPickerLayout) picker.getView().findViewById(R.id.time_picker)).setTime(new Timepoint(hour, minute));
        picker.getView().findViewById(R.id.ok).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static Dialog awaitTitle(final String title) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d.isShowing() && title.equals(((TextView) d.findViewById(R.id.title_text)).getText().toString());
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private static GoogleMap map(LocationHistoryActivity history) {
        // The one-element array lets the anonymous callback hand back the map.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) history.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The map-ready callback is delivered on the main looper, so it is idled before the map is
        // returned.
        shadowOf(getMainLooper()).idle();
        return map[0];
    }
}
