package com.telvario.india.gpstracker;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.ui.MainActivity;
import com.telvario.india.gpstracker.ui.TrackerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RequestLocationSmsTest extends AppTestBase {

    /**
     * Signs in, waits for the main screen's devices and opens the drawer item at the position for the
     * first one.
     */
    private Intent openFromDrawer(int position) throws Exception {
        signIn();
        final MainActivity main = start(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_devices);
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
            }
        });
        // Robolectric draws no frames, so the drawer slides without animation.
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ListView menu = (ListView) main.findViewById(R.id.nav_menu_view);
        shadowOf(menu).performItemClick(position);
        drawer.closeDrawer(GravityCompat.START, false);
        return shadowOf(main).getNextStartedActivity();
    }

    private static void tapRequest(Activity a, int container) {
        a.findViewById(container).findViewById(R.id.iv_request_location).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** SmsManager's default instance, and so its record, outlives a test. */
    @Before
    public void clearSentText() {
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    private static ShadowSmsManager.TextSmsParams sentText() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /**
     * Reports the last text's send result as the radio would and returns the sending dialog's type.
     */
    private static int reportSent(int resultCode) {
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(sentText().getSentIntent())
                .getSavedIntent(), null, null, null, resultCode, null, null);
        shadowOf(getMainLooper()).idle();
        return ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType();
    }

    @Test
    public void fixIsRequestedByTextAfterTheDeviceNumberIsSaved() throws Exception {
        Intent intent = openFromDrawer(0);
        assertEquals(TrackerActivity.class.getName(), intent.getComponent().getClassName());
        GPSDevice device = (GPSDevice) intent.getSerializableExtra("activated_device");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        TrackerActivity tracker = start(TrackerActivity.class, intent);

        tapRequest(tracker, R.id.request_satellite_location_container);
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.check_device_ok).performClick();
        assertEquals("Country code and phone number can not be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());
        ((EditText) ask.findViewById(R.id.check_device_country_code)).setText("91");
        ((EditText) ask.findViewById(R.id.check_device_phone_number)).setText("9876500011");
        ask.findViewById(R.id.check_device_ok).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(sentText());
        GPSDevice saved = AppApplication.getNewSession().getGPSDeviceDao().load(device.getId());
        assertEquals("91", saved.getCountryCode());
        assertEquals("9876500011", saved.getPhoneNumber());

        tapRequest(tracker, R.id.request_satellite_location_container);
        confirm();
        assertEquals("919876500011", sentText().getDestinationAddress());
        assertEquals("*getpos**GPRS*2", sentText().getText());
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, reportSent(Activity.RESULT_OK));

        tapRequest(tracker, R.id.request_station_location_container);
        confirm();
        assertEquals("*getposl**GPRS*2", sentText().getText());
        assertEquals(SweetAlertDialog.ERROR_TYPE, reportSent(SmsManager.RESULT_ERROR_NO_SERVICE));
    }
}
