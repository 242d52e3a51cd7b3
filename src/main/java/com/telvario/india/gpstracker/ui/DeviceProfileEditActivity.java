/*
 * Lets the user edit a tracker device's display name, country code, phone number and picture, then
 * writes the changes back. The device comes from the launching intent. Tapping the picture or its
 * button opens the Crop library's image picker, and a picked image is cropped square into a file
 * named by the device's serial number; a successful crop only previews it and sets a flag. Saving
 * refreshes the cached bitmap when that flag is set, updates the device row through the DAO,
 * stores JSON built from the device id in shared preferences and returns RESULT_OK.
 */
package com.telvario.india.gpstracker.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.ui.widget.EasyEditText;
import com.telvario.india.gpstracker.utils.FileUtil;
import com.telvario.india.gpstracker.utils.HImageLoader;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;
import com.telvario.india.gpstracker.utils.ViewUtil;
import com.soundcloud.android.crop.Crop;

import java.io.File;

import org.json.JSONObject;

public class DeviceProfileEditActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceProfileEdit";
    private EasyEditText mDeviceName;
    private EasyEditText mCountryCode;
    private EasyEditText mPhoneNumber;
    private ImageView mHeadPortrait;
    /**
     * Set only after a crop succeeds; saveChange reloads the cached picture only when it is true.
     */
    private boolean mModifiedImage;
    private GPSDevice mCurrentDevice;
    /**
     * Non-null only while a crop is writing into a file that did not exist before the pick.
     */
    private File mTempFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_profile_edit);
        setupToolbar();
        setupView();
        setupData();
    }

    private void setupData() {
        mCurrentDevice = (GPSDevice) getIntent().getSerializableExtra("gps_device");
        mDeviceName.setText(mCurrentDevice.getDisplayName());
        mCountryCode.setText(mCurrentDevice.getCountryCode());
        mPhoneNumber.setText(mCurrentDevice.getPhoneNumber());
        HImageLoader.getInstance().displayImageView(mCurrentDevice.getSerialNumber(), mHeadPortrait);
    }

    private void setupView() {
        findViewById(R.id.change_profile_picture_btn).setOnClickListener(this);
        findViewById(R.id.edit_device_profile_save).setOnClickListener(this);
        findViewById(R.id.head_portrait).setOnClickListener(this);
        mHeadPortrait = ((ImageView) findViewById(R.id.head_portrait));
        mDeviceName = ((EasyEditText) findViewById(R.id.new_device_name));
        mCountryCode = ((EasyEditText) findViewById(R.id.device_country_code));
        mPhoneNumber = ((EasyEditText) findViewById(R.id.device_phone_number));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_portrait:
            case R.id.change_profile_picture_btn:
                // The keyboard is hidden before the picker opens over this screen.
                ViewUtil.hideKeyboardIfShown(getWindow().getDecorView(), this);
                Crop.pickImage(this);
                break;
            case R.id.edit_device_profile_save:
                saveChange();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A cancelled pick does nothing; a successful one starts the crop step.
            case Crop.REQUEST_PICK:
                if (resultCode == RESULT_OK) {
                    pickImage(data);
                }
                break;
            case Crop.REQUEST_CROP:
                if (resultCode == RESULT_OK) {
                    mModifiedImage = true;
                    handlerCropImage(data);
                } else if (mTempFile != null) {
                    if (mTempFile.delete()) {
                        mTempFile = null;
                    }
                }
                break;
        }
    }

    private void handlerCropImage(Intent data) {
        // Only the preview changes here; the picture file is read again when the user saves.
        mHeadPortrait.setImageURI(Crop.getOutput(data));

    }

    private void pickImage(Intent data) {
        File image = FileUtil.getImageBySerialNumber(this, mCurrentDevice.getSerialNumber());
        // Only a file made here for the crop is deleted when the crop is cancelled; an existing
        // picture stays.
        mTempFile = image.exists() ? null : FileUtil.makeImageBySerialNumber(this, mCurrentDevice.getSerialNumber());
        Uri destination = Uri.fromFile(image);
        // The crop writes its output to the serial-number file, so a successful crop replaces the
        // picture on disk even if the user never presses save.
        Crop.of(data.getData(), destination).asSquare().start(this);
    }

    private void saveChange() {
        if (mModifiedImage) {
            saveImage();
        }
        // A blank name keeps the old one, but country code and phone number are always
        // overwritten, even with empty values.
        if (!mDeviceName.isEmpty()) {
            mCurrentDevice.setDisplayName(mDeviceName.getValue());
        }
        mCurrentDevice.setCountryCode(mCountryCode.getValue());
        mCurrentDevice.setPhoneNumber(mPhoneNumber.getValue());
        // The edited device is written back through a new DAO session.
        AppApplication.getNewSession().getGPSDeviceDao().update(mCurrentDevice);
        JSONObject edit = JSONUtil.generateJSON(mCurrentDevice.getId());
        // Each save overwrites the previous value stored under this key.
        SharedPreferencesUtils.getInstance().putString("edit_device_profile", edit.toString());
        // The result is set before finish so the calling activity receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    private void saveImage() {
        String key = mCurrentDevice.getSerialNumber();
        File image = FileUtil.makeImageBySerialNumber(this, mCurrentDevice.getSerialNumber());
        String imagePath = image.getPath();
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        // The old cache entry for the serial number is dropped before the newly decoded bitmap is
        // added under the same key.
        HImageLoader.getInstance().removeBitmap(key);
        HImageLoader.getInstance().addBitmap(key, bitmap);
    }
}
