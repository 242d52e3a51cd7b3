/*
 * Tests the tracker screen's two location request buttons. When the device's number is unset they
 * ask for it; otherwise they text a request to the device. The device comes from the drawer's
 * first entry with only a country code set, so the first tap opens the number dialog. Saving there
 * stores the number but sends nothing, and the next tap prompts and then sends. reportSent turns a
 * send result into the type of the dialog shown.
 */
package com.telvario.india.gpstracker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.ui.TrackerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RequestLocationSmsTest extends AppTestBase {

    private static void tapRequest(Activity a, int container) {
        // Each request icon sits in its own container, so the container id picks which request is
        // tapped.
        a.findViewById(container).findViewById(R.id.iv_request_location).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reports the last text's send result as the radio would and returns the sending dialog's type.
     */
    private static int reportSent(int resultCode) {
        // sendResult returns a dialog, which is cast to read its alert type.
        return ((SweetAlertDialog) sendResult(resultCode)).getAlerType();
    }

    @Test
    public void fixIsRequestedByTextAfterTheDeviceNumberIsSaved() throws Exception {
        Intent intent = drawerIntent(0, TrackerActivity.class);
        // Drawer entry 0 leads to the tracker screen.
        assertEquals(TrackerActivity.class.getName(), intent.getComponent().getClassName());
        GPSDevice device = (GPSDevice) intent.getSerializableExtra("activated_device");
        // A country code without a number still asks for the number.
        device.setCountryCode("91");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SEND_SMS);
        TrackerActivity tracker = start(TrackerActivity.class, intent.putExtra("activated_device", device));

        tapRequest(tracker, R.id.request_satellite_location_container);
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.check_device_ok).performClick();
        // Empty fields keep the dialog open and show a toast.
        assertEquals("Country code and phone number can not be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());
        ((EditText) ask.findViewById(R.id.check_device_country_code)).setText("91");
        ((EditText) ask.findViewById(R.id.check_device_phone_number)).setText("9876500011");
        ask.findViewById(R.id.check_device_ok).performClick();
        shadowOf(getMainLooper()).idle();
        // Saving the number does not itself send a request.
        assertNull(sentText());
        GPSDevice saved = AppApplication.getNewSession().getGPSDeviceDao().load(device.getId());
        assertEquals("91", saved.getCountryCode());
        assertEquals("9876500011", saved.getPhoneNumber());

        tapRequest(tracker, R.id.request_satellite_location_container);
        answerPrompt(DialogInterface.BUTTON_POSITIVE);
        assertEquals("919876500011", sentText().getDestinationAddress());
        assertEquals("*getpos**GPRS*2", sentText().getText());
        // RESULT_OK shows a success dialog, while a radio error such as no service shows an error
        // dialog.
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, reportSent(Activity.RESULT_OK));

        tapRequest(tracker, R.id.request_station_location_container);
        answerPrompt(DialogInterface.BUTTON_POSITIVE);
        // The station request differs from the satellite one only in its text.
        assertEquals("*getposl**GPRS*2", sentText().getText());
        assertEquals(SweetAlertDialog.ERROR_TYPE, reportSent(SmsManager.RESULT_ERROR_NO_SERVICE));
    }
}
