/*
 * Tests registration from the login screen: six fields are checked in order, a send-SMS permission
 * is requested, and once it is granted and confirmed a master text goes to the tracker's number.
 * openFromLogin taps register on the login screen and starts the registration screen from the
 * captured intent. fill types the six values in a fixed field order. The test delivers the
 * permission result itself, using the same request code the screen asked with.
 */
package com.telvario.india.gpstracker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.telvario.india.gpstracker.ui.LoginActivity;
import com.telvario.india.gpstracker.ui.RegisterAccountActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterDeviceSmsTest extends AppTestBase {

    private RegisterAccountActivity openFromLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_register);
        return start(RegisterAccountActivity.class, nextStarted(login, RegisterAccountActivity.class));
    }

    private static void fill(Activity a, String... values) {
        // Order is device code, device number, own code, own number, password, confirm; callers
        // must pass at least six values in this order, or the loop runs past the array.
        int[] ids = {R.id.edit_device_country_code, R.id.edit_device_phone_number,
                R.id.edit_mobile_country_code, R.id.edit_mobile_phone_number,
                R.id.edit_register_password, R.id.edit_register_confirm_password};
        for (int i = 0; i < ids.length; i++) {
            type(a, ids[i], values[i]);
        }
    }

    @Test
    public void masterNumberIsTextedToTheTrackerAfterPermissionAndConfirm() throws Exception {
        RegisterAccountActivity register = openFromLogin();
        fill(register, "91", "9876500011", "91", "9123456789", "1234", "1234");
        click(register, R.id.btn_register);
        // With valid fields, tapping register first asks for the SMS permission with request code
        // 11, before anything is sent.
        assertEquals(11, shadowOf(register).getLastRequestedPermission().requestCode);
        assertEquals(SEND_SMS[0], shadowOf(register).getLastRequestedPermission().requestedPermissions[0]);

        // The test makes both the grant and the callback, and the callback must carry code 11 for
        // the screen to go on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SEND_SMS);
        register.onRequestPermissionsResult(11, SEND_SMS, new int[]{PackageManager.PERMISSION_GRANTED});
        // Yes on the confirm prompt sends the text.
        answerPrompt(DialogInterface.BUTTON_POSITIVE);

        assertEquals("919876500011", sentText().getDestinationAddress());
        // The text carries the password and the user's own number, "91" and "9123456789" joined to
        // "919123456789", while the destination is the device's number.
        assertEquals("*master*1234*919123456789**GPRS*2", sentText().getText());
        sendResult(Activity.RESULT_OK);
        // The send result alone leaves the screen open; only the confirm button finishes it, with
        // RESULT_OK.
        assertFalse(register.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
    }

    @Test
    public void fieldsAndPermissionAreCheckedBeforeAnyText() throws Exception {
        RegisterAccountActivity register = openFromLogin();
        String[] toasts = {"Введите код страны", "Phone number can not be empty", "Введите код страны",
                "Phone number can not be empty", "Введите пароль", "confirmPassword can not be empty"};
        String[] full = {"91", "9876500011", "91", "9123456789", "1234", "1234"};
        // Each pass blanks one field and keeps the rest full, so the toast names that field's
        // check; both code fields share one message, as do both number fields.
        for (int empty = 0; empty < full.length; empty++) {
            String[] values = full.clone();
            values[empty] = "";
            fill(register, values);
            click(register, R.id.btn_register);
            assertEquals(toasts[empty], ShadowToast.getTextOfLatestToast());
        }
        fill(register, "91", "9876500011", "91", "9123456789", "1234", "4321");
        click(register, R.id.btn_register);
        assertEquals("Two password are not match. Please retry.", ShadowToast.getTextOfLatestToast());
        // No field check that fails gets as far as the permission request.
        assertNull(shadowOf(register).getLastRequestedPermission());

        fill(register, full);
        click(register, R.id.btn_register);
        // A denied result gives a toast, and no text is sent.
        register.onRequestPermissionsResult(11, SEND_SMS, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("No SMS Permission", ShadowToast.getTextOfLatestToast());
        assertNull(sentText());
    }
}
