/*
 * Robolectric tests of the alarm list, which shows one device's alarms for one day, newest first.
 * The tests report alarms at chosen seconds after a chosen day. They then drive the screen through
 * its date picker, its device chooser and pull-to-refresh. Rows are compared as strings built by
 * row(), in the same form that rows() reads back from freshly bound view holders. The second test
 * makes the session token stale by logging in again through the service, then checks that the
 * token is renewed and that a later pull succeeds.
 */
package com.telvario.india.gpstracker;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.telvario.india.gpstracker.ui.NotificationsActivity;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTestBase {

    @Test
    public void daysAlarmsFilteredNewestFirstThenOtherDayOtherDeviceAndPullToRefresh() throws Exception {
        // The Heartbeat alarm reported for today is expected never to be listed.
        Calendar today = day(0);
        alarm(CAR, "PointSOS", 31, today, 1, "SOS pressed");
        alarm(CAR, "Heartbeat", 21, today, 2, "");
        Calendar past = day(-5);
        alarm(CAR, "GPSOutFences", 14, past, 36000, "Left zone Home");
        alarm(CAR, "Initial", 0, past, 37800, "");
        alarm(CAR, "GPSLowPowerAlarmUpload", 5, past, 39600, "");
        alarm(BIKE, "PointSOS", 31, past, 43200, "SOS pressed");

        // The drawer entry at index 5 opens the alarm list, showing the current device for today.
        NotificationsActivity screen = openFromDrawer(5, NotificationsActivity.class);
        awaitRow(screen, row(today, 1, "SOS Alert", CAR, "SOS pressed"));
        List<String> rows = rows(screen);
        // The SOS alarm at second 1 is the oldest row of today, so it comes last.
        assertEquals(row(today, 1, "SOS Alert", CAR, "SOS pressed"), rows.get(rows.size() - 1));
        for (int i = 0; i < rows.size(); i++) {
            assertFalse(rows.get(i).contains("HeartBeat"));
            // Each row starts with "Date:" followed by the time in yyyy/MM/dd HH:mm:ss form, so
            // comparing the strings orders the rows by time. A non-increasing order therefore
            // means newest first.
            assertTrue(i == 0 || rows.get(i - 1).compareTo(rows.get(i)) >= 0);
        }

        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_select_date));
        shadowOf(getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) screen.getFragmentManager().findFragmentByTag("DatePickerDialog");
        picker.onDayOfMonthSelected(past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH));
        picker.getView().findViewById(R.id.ok).performClick();
        // Only CAR's Low Battery and Exit Fence alarms of that day are shown; its Initial alarm at
        // 37800 and BIKE's alarm do not appear.
        awaitRows(screen, row(past, 39600, "Low Battery Alert", CAR, ""),
                row(past, 36000, "Exit Fence Alert", CAR, "Left zone Home"));

        shadowOf(screen).clickMenuItem(R.id.menu_other_device);
        shadowOf(getMainLooper()).idle();
        AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 selects BIKE, and OK applies it to the day already chosen.
        devices.getListView().performItemClick(null, 1, 1);
        devices.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitRows(screen, row(past, 43200, "SOS Alert", BIKE, "SOS pressed"));

        alarm(BIKE, "GPSSpeedAlarm", 17, past, 46800, "Speed 92 km/h");
        pull(screen);
        // The alarm reported after the screen loaded appears only after the pull, placed above the
        // older one.
        awaitRows(screen, row(past, 46800, "Over Speed Alert", BIKE, "Speed 92 km/h"),
                row(past, 43200, "SOS Alert", BIKE, "SOS pressed"));

        // A tap on Car, then CANCEL; opened again, OK without a tap keeps the checked Bike.
        shadowOf(screen).clickMenuItem(R.id.menu_other_device);
        shadowOf(getMainLooper()).idle();
        devices = (AlertDialog) ShadowDialog.getLatestDialog();
        devices.getListView().performItemClick(null, 0, 0);
        devices.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_other_device);
        shadowOf(getMainLooper()).idle();
        answerPrompt(AlertDialog.BUTTON_POSITIVE);
        final SwipeRefreshLayout layout = (SwipeRefreshLayout) screen.findViewById(R.id.refresh_notification_layout);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !layout.isRefreshing();
            }
        });
        // Row 1 is still BIKE's SOS alarm for the past day, so the cancelled tap changed neither
        // the device nor the date.
        assertEquals(row(past, 43200, "SOS Alert", BIKE, "SOS pressed"), rows(screen).get(1));
    }

    /**
     * A token gone stale while the list is shown (the account logged in elsewhere) is refused on
     * the next pull with a message and renewed, and the spinner stops so the user can pull again,
     * which goes through; a day without alarms shows the empty view.
     */
    @Test
    public void staleTokenIsRenewedForTheNextPullAndAnEmptyDayShowsEmpty() throws Exception {
        Calendar today = day(0);
        alarm(CAR, "PointSOS", 31, today, 30, "SOS pressed");
        final NotificationsActivity screen = openFromDrawer(5, NotificationsActivity.class);
        awaitRow(screen, row(today, 30, "SOS Alert", CAR, "SOS pressed"));
        final String token = DataUtil.getUser().getToken();
        // Logging in again through the service issues a new token, so the one the screen holds
        // goes stale.
        post("Account/Logon", "\"User\":\"demo\",\"Password\":\"demo123\"");
        alarm(CAR, "GPSSpeedAlarm", 17, today, 90, "Speed 92 km/h");
        pull(screen);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen renews the token after the refusal, which shows up as a different
                // stored token.
                return !token.equals(DataUtil.getUser().getToken());
            }
        });
        assertEquals(screen.getString(R.string.validation_token_failure), ShadowToast.getTextOfLatestToast());
        pull(screen);
        awaitRow(screen, row(today, 90, "Over Speed Alert", CAR, "Speed 92 km/h"));

        // Month 0 is January, so the chosen date is 1 January 2001, a day with no alarms.
        screen.onDateSet(null, 2001, 0, 1);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(screen).isEmpty();
            }
        });
        assertTrue(visible(screen, android.R.id.empty));
    }

    /** Drags the list down past the refresh distance and lets go, as a pull does. */
    private static void pull(NotificationsActivity screen) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) screen.findViewById(R.id.refresh_notification_layout);
        long t = System.currentTimeMillis();
        assertFalse(layout.isRefreshing());
        int x = layout.getWidth() / 2;
        // The gesture goes down at y 10, moves in 30 px steps from 30 to 390 (13 moves), and comes
        // up at 400.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 400; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
        assertTrue(layout.isRefreshing());
        // Robolectric draws no frames, so the spinner's settling animation never ends by itself:
        // its end is run here, which is where the layout reports the refresh.
        Field settled = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        settled.setAccessible(true);
        ((Animation.AnimationListener) settled.get(layout)).onAnimationEnd(null);
    }

    private void alarm(String sn, String typeId, int type, Calendar day, int second, String message) throws Exception {
        // Time is in seconds since the epoch: the day's instant divided by 1000, plus the offset.
        // An offset of 36000, for example, is ten hours after that instant.
        report("alarm", "{\"SerialNumber\":\"" + sn + "\",\"TypeId\":\"" + typeId
                + "\",\"AlarmType\":" + type + ",\"Time\":" + (day.getTimeInMillis() / 1000 + second)
                + ",\"Message\":\"" + message + "\"}");
    }

    private static String row(Calendar day, int second, String type, String sn, String message) {
        // Formatted in the default locale and time zone, as the screen is expected to show it. The
        // 1000L keeps the multiplication in long arithmetic.
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
                .format(day.getTimeInMillis() + second * 1000L);
        return "Date:" + date + "|Type:" + type + "|SerialNumber:" + sn + "|" + message;
    }

    /** The rows as the list binds them: date, type, serial number, and the message when shown. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(NotificationsActivity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view_notifications);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A fresh holder of view type 0 is bound for each item, so every item is read whether
            // or not it is on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            View v = holder.itemView;
            TextView message = (TextView) v.findViewById(R.id.notification_message);
            rows.add(((TextView) v.findViewById(R.id.notification_date)).getText() + "|"
                    + ((TextView) v.findViewById(R.id.notification_type)).getText() + "|"
                    + ((TextView) v.findViewById(R.id.notification_serial_number)).getText() + "|"
                    + (message.getVisibility() == View.VISIBLE ? message.getText() : ""));
        }
        return rows;
    }

    private static void awaitRows(final NotificationsActivity screen, final String... expected) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matches only when the whole list equals the expected rows, in the same order.
                return rows(screen).equals(Arrays.asList(expected));
            }
        });
    }

    private static void awaitRow(final NotificationsActivity screen, final String expected) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Passes as soon as the row is present, whatever else the list holds.
                return rows(screen).contains(expected);
            }
        });
    }
}
