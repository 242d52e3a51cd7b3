/*
 * Checks that alarms reported for a signed-in user reach the phone through the push service,
 * either as notifications or, for fence alarms, as a started zone alert screen. The test starts
 * the service, sends alarm JSON through report, and polls the shadow notification manager or the
 * started-activity queue with waitUntil, because delivery is not immediate. The alarm
 * notifications share one id, so each new alarm replaces the previous one. Each carries an intent
 * to the notifications screen for its own device. The service is destroyed in a finally block
 * whatever the outcome.
 */
package com.telvario.india.gpstracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.service.PushService;
import com.telvario.india.gpstracker.ui.NotificationsActivity;
import com.telvario.india.gpstracker.ui.ZoneAlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    @Test
    public void reportedAlarmsBecomeNotificationsAndFenceAlarmsOpenTheZoneAlert() throws Exception {
        signIn();
        Context app = RuntimeEnvironment.getApplication();
        // Declared final so the anonymous Callables below can read it.
        final ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The service is created and then started as a started service with flags 0 and start id
        // 1.
        ServiceController<PushService> service = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        try {
            Calendar at = Calendar.getInstance();
            at.set(2024, Calendar.MARCH, 5, 14, 7, 42);
            // Calendar.set leaves the current milliseconds in place; dividing by 1000 drops them,
            // so the whole seconds format to exactly the expected time text.
            final long time = at.getTimeInMillis() / 1000;
            // the report reaches the app only once its push login is through: report until it does
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // Reports repeat while the login is pending, so the same alarm may be sent
                    // several times; the check only needs one of them to arrive.
                    report(CAR, "GPSSpeedAlarm", time, "Speed 92 km/h");
                    Thread.sleep(300);
                    return nm.getNotification(R.id.push_service_alarm) != null;
                }
            });
            Notification alarm = nm.getNotification(R.id.push_service_alarm);
            assertEquals("Device Alarm", alarm.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Type: Over Speed Alert", alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertArrayEquals(new String[]{"Date: 2024/03/05 14:07:42", "SerialNumber: " + CAR,
                    "Alarm Type: Over Speed Alert"}, strings(alarm.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
            // The content intent is a PendingIntent; its shadow gives back the intent it wraps,
            // which should name the notifications screen and the car.
            Intent open = shadowOf(alarm.contentIntent).getSavedIntent();
            assertEquals(NotificationsActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(CAR, ((GPSDevice) open.getSerializableExtra("activated_device")).getSerialNumber());

            // the next device's alarm opens that device, not the one of the earlier alarm
            report(BIKE, "GPSLowPowerAlarmUpload", time, "Battery 5%");
            // Both alarms use one notification id, so a non-null check would already pass; waiting
            // for the new text shows the second alarm has replaced the first.
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return nm.getNotification(R.id.push_service_alarm).extras.getCharSequence(Notification.EXTRA_TEXT)
                            .toString().equals("Type: Low Battery Alert");
                }
            });
            open = shadowOf(nm.getNotification(R.id.push_service_alarm).contentIntent).getSavedIntent();
            // The intent follows the newest alarm's device, so a tap does not open the car from
            // the earlier alarm.
            assertEquals(BIKE, ((GPSDevice) open.getSerializableExtra("activated_device")).getSerialNumber());

            report(CAR, "GPSOutFences", time, "Left zone Home");
            // A one-slot array lets the anonymous Callable hand back the intent, since it can read
            // only final locals.
            final Intent[] started = new Intent[1];
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    return started[0] != null;
                }
            });
            assertEquals(ZoneAlertDialog.class.getName(), started[0].getComponent().getClassName());
            // The screen is started from the service rather than from an activity, and Android
            // allows that only with a new task.
            assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            // The captured intent is started so the screen's fields can be read.
            ZoneAlertDialog dialog = start(ZoneAlertDialog.class, started[0]);
            assertEquals("SerialNumber: " + CAR, text(dialog, R.id.zone_alert_serial_number));
            assertEquals("Date: 2024/03/05 14:07:42", text(dialog, R.id.zone_alert_date));
            assertEquals("Type: Exit Fence Alert", text(dialog, R.id.zone_alert_type));
            assertEquals("Message: Left zone Home", text(dialog, R.id.zone_alert_message));
            // OK closes the zone alert screen.
            click(dialog, R.id.ok);
            assertTrue(dialog.isFinishing());

            // a call message becomes a message notification that names the device
            report(CAR, "GPSCallMessage", time, "Call back please");
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return nm.getNotification(R.id.push_service_message) != null;
                }
            });
            // Message notifications use their own id, and their text is the serial number line, a
            // newline, then the reported message.
            assertEquals("SerialNumber: " + CAR + "\nCall back please", nm.getNotification(R.id.push_service_message)
                    .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        } finally {
            // Stops the service even when an assertion fails, so it does not outlive this test.
            service.destroy();
        }
    }

    /**
     * Reports an alarm to the stub's device intake, as the tracker does.
     */
    private void report(String serialNumber, String typeId, long time, String message) throws Exception {
        // The alarm goes out as JSON text with serial number, type id, time in seconds and
        // message, passed along with the label "alarm".
        report("alarm", new JSONObject().put("SerialNumber", serialNumber).put("TypeId", typeId)
                .put("Time", time).put("Message", message).toString());
    }

    private static String[] strings(CharSequence[] lines) {
        // Notification lines are CharSequences; copying them to Strings lets assertArrayEquals
        // compare by text, since a CharSequence need not equal a String that has the same
        // characters.
        String[] out = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            out[i] = lines[i].toString();
        }
        return out;
    }
}
