/*
 * Drives the APN screen as a user does: sign in against the stub server, open settings, tap the
 * APN entry and start the screen it launches. One test follows the full path from the typed fields
 * through the SEND_SMS permission and the confirm prompt to the sent text and the finished screen.
 * The other checks each gate before sending and how empty optional fields change the text.
 */
package com.telvario.india.gpstracker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.telvario.india.gpstracker.ui.APNSettingActivity;
import com.telvario.india.gpstracker.ui.SettingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ApnSettingTest extends AppTestBase {

    private APNSettingActivity openFromSettings() throws Exception {
        signIn();
        SettingActivity settings = start(SettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        click(settings, R.id.setting_apn);
        return start(APNSettingActivity.class, nextStarted(settings, APNSettingActivity.class));
    }

    /**
     * Values pair with the ids in order: country code, phone, APN, user name, password. At least
     * five values must be given.
     */
    private static void fill(Activity a, String... values) {
        int[] ids = {R.id.edit_device_country_code, R.id.edit_device_phone_number,
                R.id.apn_setting_apn, R.id.apn_setting_username, R.id.apn_setting_password};
        for (int i = 0; i < ids.length; i++) {
            type(a, ids[i], values[i]);
        }
    }

    @Test
    public void apnIsTextedToTheTrackerFromTheSettingsScreen() throws Exception {
        APNSettingActivity apn = openFromSettings();
        fill(apn, "91", "9876500011", "airtelgprs.com", "guest", "secret");
        click(apn, R.id.btn_apn_setting);
        // The screen asks for SEND_SMS with request code 11, and the test echoes that code back as
        // the system would.
        assertEquals(11, shadowOf(apn).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SEND_SMS);
        apn.onRequestPermissionsResult(11, SEND_SMS, new int[]{PackageManager.PERMISSION_GRANTED});
        answerPrompt(DialogInterface.BUTTON_POSITIVE);

        // The destination is the country code followed directly by the number: 91 + 9876500011.
        assertEquals("919876500011", sentText().getDestinationAddress());
        assertEquals("*apn*airtelgprs.com*guest*secret**GPRS*2", sentText().getText());
        // A RESULT_OK broadcast for the text's sent intent makes the screen show a dialog, and
        // that dialog's confirm button finishes the screen with RESULT_OK.
        sendResult(Activity.RESULT_OK).findViewById(R.id.confirm_button).performClick();
        assertTrue(apn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(apn).getResultCode());
    }

    @Test
    public void fieldsPermissionAndPromptAreCheckedAndOptionalPartsLeftOut() throws Exception {
        APNSettingActivity apn = openFromSettings();
        String[] toasts = {"Country Code can not be empty", "Phone number can not be empty",
                "apn can not be empty"};
        // Each pass blanks one required field in turn while the user name and password stay empty.
        // This shows that only the country code, phone and APN are checked.
        for (int empty = 0; empty < toasts.length; empty++) {
            String[] values = {"91", "9876500011", "airtelgprs.com", "", ""};
            values[empty] = "";
            fill(apn, values);
            click(apn, R.id.btn_apn_setting);
            assertEquals(toasts[empty], ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(apn).getLastRequestedPermission());

        fill(apn, "91", "9876500011", "airtelgprs.com", "guest", "");
        click(apn, R.id.btn_apn_setting);
        // The permission is still ungranted, so the click requests it, and a denied answer ends in
        // a toast.
        apn.onRequestPermissionsResult(11, SEND_SMS, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("have no sms permission", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SEND_SMS);
        click(apn, R.id.btn_apn_setting);
        answerPrompt(DialogInterface.BUTTON_NEGATIVE);
        assertNull(sentText());
        click(apn, R.id.btn_apn_setting);
        answerPrompt(DialogInterface.BUTTON_POSITIVE);
        // An empty password leaves out its whole segment: compare *guest*secret** with *guest**.
        assertEquals("*apn*airtelgprs.com*guest**GPRS*2", sentText().getText());
        fill(apn, "91", "9876500011", "airtelgprs.com", "", "");
        click(apn, R.id.btn_apn_setting);
        answerPrompt(DialogInterface.BUTTON_POSITIVE);
        assertEquals("*apn*airtelgprs.com**GPRS*2", sentText().getText());
    }
}
