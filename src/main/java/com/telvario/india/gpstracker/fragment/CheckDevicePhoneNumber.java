/*
 * Dialog that edits the country code and phone number of a device. It reads a GPSDevice from its
 * arguments under "device" and fills both fields with it. On OK it checks that neither field is
 * empty, writes both values into the device, updates its row through the application's DAO
 * session, gives the device to the listener and closes. Cancel closes without saving.
 */
package com.telvario.india.gpstracker.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.dao.GPSDevice;

/**
 * Asks the country code and phone number of the device passed under "device", saves them and
 * hands the device back.
 */
public class CheckDevicePhoneNumber extends DialogFragment implements View.OnClickListener {

    private static final String ARGUMENT_DEVICE = "device";

    private GPSDevice mDevice;
    private EditText mCountryCode;
    private EditText mPhoneNumber;
    private OnUpdateDevicePhoneNumberDone mListener;

    /**
     * The listener is set on the instance and not stored in the bundle, so a fragment the system
     * creates again from its arguments has no listener.
     */
    public static CheckDevicePhoneNumber getInstance(Bundle args, OnUpdateDevicePhoneNumberDone listener) {
        CheckDevicePhoneNumber fragment = new CheckDevicePhoneNumber();
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_check_device_phone_number, container, false);
        // Precondition: the arguments must hold a GPSDevice under this key; otherwise mDevice is
        // null and the setText calls below throw.
        mDevice = (GPSDevice) getArguments().getSerializable(ARGUMENT_DEVICE);
        mCountryCode = (EditText) content.findViewById(R.id.check_device_country_code);
        mPhoneNumber = (EditText) content.findViewById(R.id.check_device_phone_number);
        mCountryCode.setText(mDevice.getCountryCode());
        mPhoneNumber.setText(mDevice.getPhoneNumber());
        content.findViewById(R.id.check_device_ok).setOnClickListener(this);
        content.findViewById(R.id.check_device_cancel).setOnClickListener(this);
        return content;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_device_ok:
                save();
                break;
            case R.id.check_device_cancel:
                dismiss();
                break;
        }
    }

    /**
     * Both values are needed; an empty one keeps the dialog open.
     */
    private void save() {
        String countryCode = mCountryCode.getText().toString();
        String phoneNumber = mPhoneNumber.getText().toString();
        // Only length zero is refused; a value of spaces alone passes and is saved.
        if (countryCode.isEmpty() || phoneNumber.isEmpty()) {
            Toast.makeText(getActivity(), "Country code and phone number can not be empty",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        mDevice.setCountryCode(countryCode);
        mDevice.setPhoneNumber(phoneNumber);
        // update goes by the device's key, so the device needs its row id; the listener is called
        // only after the row has been written.
        AppApplication.getSession().getGPSDeviceDao().update(mDevice);
        // Null when the dialog was not created through getInstance or was recreated, and then
        // saving still happens without a callback.
        if (mListener != null) {
            mListener.onUpdateDone(mDevice);
        }
        dismiss();
    }

    public interface OnUpdateDevicePhoneNumberDone {
        void onUpdateDone(GPSDevice device);
    }
}
