/*
 * Drives the device command screen with Robolectric and checks the texts it sends to a tracker.
 * Each test takes the first device from the main screen's drawer intent, edits its country code or
 * number, and puts it back as the extra before starting the screen. A row tap opens a confirm
 * prompt and then a command dialog fragment, which is found by its tag. The dialog's OK button
 * composes the text, and the test reads it back from the last sent message. The main looper is
 * idled after clicks so that posted work, such as fragment transactions, runs before the next
 * check.
 */
package com.telvario.india.gpstracker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.ui.OnlineCommandActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class OnlineCommandTest extends AppTestBase {

    /**
     * Must equal the tag the screen gives the command dialog fragment; commandDialog and the final
     * assertNull both look it up by this value.
     */
    private static final String TAG = "OnlineCommandFragment";

    /** Signs in and opens the commands screen from the main screen's drawer for the first device. */
    private Intent openCommands() throws Exception {
        // Granted before the screen starts, so sending can go ahead without the test answering a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SEND_SMS);
        return drawerIntent(3, OnlineCommandActivity.class);
    }

    /** Taps the command row at the position. */
    private static void tapCommand(Activity a, int position) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.command_list);
        // Rows off screen have no view holder, so the list is scrolled and the looper idled first;
        // otherwise findViewHolderForAdapterPosition can return null.
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static Dialog commandDialog(AppCompatActivity a) {
        // If no fragment carries the tag, the cast yields null and getDialog throws, so call this
        // only after a row tap and its prompt.
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(TAG)).getDialog();
    }

    @Test
    public void checkIntervalIsTextedAfterTheDeviceNumberIsSaved() throws Exception {
        Intent intent = openCommands();
        GPSDevice device = (GPSDevice) intent.getSerializableExtra("activated_device");
        // A country code alone is no number: it is asked for.
        device.setCountryCode("91");
        // The edited device goes back into the intent under the same key the screen reads.
        OnlineCommandActivity commands = start(OnlineCommandActivity.class, intent.putExtra("activated_device", device));

        // Row 6 is the command whose title is checked below; with only a country code set, the tap
        // first opens the number dialog.
        tapCommand(commands, 6);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.check_device_country_code)).setText("91");
        ((EditText) ask.findViewById(R.id.check_device_phone_number)).setText("9876500011");
        ask.findViewById(R.id.check_device_ok).performClick();
        shadowOf(getMainLooper()).idle();
        // The number is stored before any text is sent, and it is read back through a new session
        // rather than from the in-memory device.
        assertEquals("9876500011", AppApplication.getNewSession().getGPSDeviceDao().load(device.getId()).getPhoneNumber());
        // Answering yes to the prompt that follows saving opens the command dialog.
        answerPrompt(DialogInterface.BUTTON_POSITIVE);

        Dialog command = commandDialog(commands);
        assertEquals(commands.getString(R.string.command_title_check_gps_location),
                ((TextView) command.findViewById(R.id.online_command_title)).getText().toString());
        ((EditText) command.findViewById(R.id.command_params_on_value)).setText("30");
        command.findViewById(R.id.ok).performClick();
        shadowOf(getMainLooper()).idle();
        // The destination joins country code and number: "91" followed by "9876500011" gives
        // "919876500011", and the entered 30 appears inside the text.
        assertEquals("919876500011", sentText().getDestinationAddress());
        assertEquals("*checkm*30**GPRS*2", sentText().getText());

        // A successful send result shows a dialog whose confirm button closes the command dialog,
        // so no fragment carries the tag afterwards.
        sendResult(Activity.RESULT_OK).findViewById(R.id.confirm_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(commands.getSupportFragmentManager().findFragmentByTag(TAG));
    }

    @Test
    public void valuesAreCheckedAndOnOffCommandsComposed() throws Exception {
        Intent intent = openCommands();
        GPSDevice device = (GPSDevice) intent.getSerializableExtra("activated_device");
        device.setCountryCode("91");
        device.setPhoneNumber("9876500011");
        ActivityController<OnlineCommandActivity> screen = Robolectric.buildActivity(OnlineCommandActivity.class,
                intent.putExtra("activated_device", device)).setup();
        OnlineCommandActivity commands = screen.get();

        tapCommand(commands, 6);
        // The number is already set here, so the tap goes straight to the prompt.
        answerPrompt(DialogInterface.BUTTON_POSITIVE);
        Dialog command = commandDialog(commands);
        command.findViewById(R.id.ok).performClick();
        // An empty value stops the send with a toast, and nothing has been texted.
        assertEquals("value can not empty", ShadowToast.getTextOfLatestToast());
        assertNull(sentText());
        EditText value = (EditText) command.findViewById(R.id.command_params_on_value);
        value.setText("123456");
        // The value field keeps at most four characters: typing 123456 leaves 1234.
        assertEquals("1234", value.getText().toString());
        command.findViewById(R.id.cancel).performClick();

        // Row, off chosen, text sent.
        Object[][] cases = {{6, true, "*check*0**GPRS*2"}, {7, true, "*checkgsm*0**GPRS*2"},
                {9, false, "*sleepv**GPRS*2"}, {9, true, "*sleepoff**GPRS*2"},
                {4, false, "*routetrack*1**GPRS*2"}, {4, true, "*routetrackoff**GPRS*2"},
                {13, false, "88888888"}};
        // Each case taps its row, confirms, chooses off when the flag is set, and presses OK; the
        // row 13 text has a form unlike the others and no off choice.
        for (Object[] c : cases) {
            tapCommand(commands, (Integer) c[0]);
            answerPrompt(DialogInterface.BUTTON_POSITIVE);
            command = commandDialog(commands);
            if ((Boolean) c[1]) {
                command.findViewById(R.id.command_params_off).performClick();
            }
            command.findViewById(R.id.ok).performClick();
            assertEquals(c[2], sentText().getText());
            command.findViewById(R.id.cancel).performClick();
            // Each case closes its dialog and lets the removal run before the next row is tapped.
            shadowOf(getMainLooper()).idle();
        }

        // The screen re-created (e.g. rotated) with the dialog open, the dialog still sends.
        tapCommand(commands, 9);
        answerPrompt(DialogInterface.BUTTON_POSITIVE);
        // recreate destroys and rebuilds the activity, so the restored dialog fragment is looked
        // up again in the new instance.
        commands = screen.recreate().get();
        shadowOf(getMainLooper()).idle();
        commandDialog(commands).findViewById(R.id.ok).performClick();
        // The restored dialog keeps its row, so row 9 with on left selected sends the same text as
        // in the table.
        assertEquals("*sleepv**GPRS*2", sentText().getText());
    }
}
