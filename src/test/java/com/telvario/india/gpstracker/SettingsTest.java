/*
 * Follows a device edit from the settings list through the profile edit screen and back, checking
 * the database, the settings row and the main screen row. The main screen is built first and
 * waited on until its list shows three devices. It is paused while settings and edit run, then
 * resumed to pick up the change. choosePicture plays the picker and the crop library's screen by
 * hand: the picker result starts a crop, the crop screen writes the picture file, and its result
 * goes back to the edit screen. A second edit shows that cancelling a crop keeps the picture
 * already saved.
 */
package com.telvario.india.gpstracker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soundcloud.android.crop.CropImageActivity;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.ui.DeviceProfileActivity;
import com.telvario.india.gpstracker.ui.DeviceProfileEditActivity;
import com.telvario.india.gpstracker.ui.MainActivity;
import com.telvario.india.gpstracker.ui.SettingActivity;
import com.telvario.india.gpstracker.utils.FileUtil;
import com.telvario.india.gpstracker.utils.HImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    @Test
    public void editedDeviceIsSavedAndShownInSettingsAndOnTheMainScreen() throws Exception {
        signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Declared final for the Callable below; the rows appear only after loading, hence the
        // wait for three of them.
        final RecyclerView mainList = (RecyclerView) main.get().findViewById(R.id.rv_devices);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mainList.getChildCount() == 3;
            }
        });
        // The main screen is paused as another screen would pause it, so the later resume can show
        // the edited device.
        main.pause();
        SettingActivity settings = start(SettingActivity.class, null);
        assertEquals("demo", text(settings, R.id.master_control_number));
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.device_list_view);
        assertEquals("Bike", rowName(list, 1));
        // Tapping a row's body opens the device profile, while its edit button opens the edit
        // screen for a result.
        list.getChildAt(1).findViewById(R.id.setting_root_view).performClick();
        assertEquals(DeviceProfileActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        list.getChildAt(0).findViewById(R.id.setting_master_control_edit_btn).performClick();
        ShadowActivity.IntentForResult editing = shadowOf(settings).getNextStartedActivityForResult();
        // The edit screen starts from the captured intent, which carries the device under
        // "gps_device".
        DeviceProfileEditActivity edit = start(DeviceProfileEditActivity.class, editing.intent);
        assertEquals("Car", text(edit, R.id.new_device_name));
        type(edit, R.id.new_device_name, "Family car");
        type(edit, R.id.device_country_code, "91");
        type(edit, R.id.device_phone_number, "9876543210");
        choosePicture(edit);
        click(edit, R.id.edit_device_profile_save);
        // Saving sets RESULT_OK and finishes the edit screen.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());

        GPSDevice saved = AppApplication.getNewSession().getGPSDeviceDao()
                .load(((GPSDevice) editing.intent.getSerializableExtra("gps_device")).getId());
        assertEquals("Family car", saved.getDisplayName());
        assertEquals("91", saved.getCountryCode());
        assertEquals("9876543210", saved.getPhoneNumber());
        // The picture is looked up by serial number, so the loader returns the cropped bitmap for
        // CAR.
        Bitmap picture = HImageLoader.getInstance().getBitmap(CAR);
        assertNotNull(picture);

        // The result is handed to settings by hand with the original request intent.
        shadowOf(settings).receiveResult(editing.intent, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        assertEquals("Family car", rowName(list, 0));
        // assertSame proves the row shows the very Bitmap the loader holds, not a newly decoded
        // one.
        assertSame(picture, rowPicture(list.getChildAt(0), R.id.setting_head_portrait));

        main.resume();
        shadowOf(getMainLooper()).idle();
        // The main list shortens long names: "Family car" has ten characters and shows as its
        // first three, three dots, then its last three.
        assertEquals("Fam...car", rowName(mainList, 0));
        assertSame(picture, rowPicture(mainList.getChildAt(0), R.id.device_item_head_portrait));
        // The main screen is no longer needed for the crop-cancel check.
        main.destroy();

        // Another picture picked, then its crop cancelled: the saved picture stays.
        edit = start(DeviceProfileEditActivity.class, editing.intent);
        click(edit, R.id.change_profile_picture_btn);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(edit.getCacheDir(), "picked.png"))));
        // The crop screen that the pick started answers with a cancel.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The file from the first crop is still there and not empty.
        assertTrue(FileUtil.getImageBySerialNumber(edit, CAR).length() > 0);
    }

    /**
     * Picks a picture as the system picker would answer, then crops it in the crop library's screen.
     */
    private void choosePicture(DeviceProfileEditActivity edit) throws Exception {
        click(edit, R.id.change_profile_picture_btn);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // The edit screen asks with ACTION_GET_CONTENT, the action a system picker answers.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picked = new File(edit.getCacheDir(), "picked.png");
        // A real PNG file is copied into the cache directory so the crop screen has pixels to
        // decode; the path is relative to the directory the tests run in.
        Files.copy(new File("src/main/res/mipmap-mdpi/ic_launcher.png").toPath(), picked.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The picker result makes the edit screen start the crop screen for a result.
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        CropImageActivity cropper = start(CropImageActivity.class, crop.intent);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the crop frame is ready once the "Please wait" dialog is gone
                return ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // Done starts saving the crop, and the result intent is set only when saving ends, hence
        // the wait.
        click(cropper, com.soundcloud.android.crop.R.id.btn_done);
        final ShadowActivity cropped = shadowOf(cropper);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cropped.getResultIntent() != null;
            }
        });
        // The crop screen has already written the picture file by now, before the edit screen sees
        // the result.
        assertTrue(FileUtil.getImageBySerialNumber(edit, CAR).length() > 0);
        try {
            shadowOf(edit).receiveResult(crop.intent, cropped.getResultCode(), cropped.getResultIntent());
        } catch (RuntimeException e) {
            // Robolectric's ImageDecoder reads no files: only the preview fails, after the result is taken
            assertTrue(Log.getStackTraceString(e).contains("ImageView.setImageURI"));
        }
    }

    private static String rowName(RecyclerView list, int row) {
        // Each list uses its own name view id, chosen by the list's id.
        int id = list.getId() == R.id.rv_devices ? R.id.device_item_display_name : R.id.master_control_display_name;
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static Bitmap rowPicture(View row, int id) {
        // Assumes the image view holds a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
    }
}
