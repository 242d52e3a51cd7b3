/*
 * Sends an APN configuration to a tracker over SMS. The user enters the device's country code and
 * phone number, an APN and an optional user name and password. The button validates the required
 * fields and checks SEND_SMS through PermissionUtil; once it is granted, directly or after the
 * system prompt, it asks for confirmation, then builds and sends the command text. When the base
 * class reports the message as sent, confirming or cancelling the sending dialog closes the screen
 * with RESULT_OK.
 */
package com.telvario.india.gpstracker.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.SmsManager;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.ReceiverMessageActivity;
import com.telvario.india.gpstracker.interfaces.IPermissionCallBack;
import com.telvario.india.gpstracker.interfaces.OnSendMessage;
import com.telvario.india.gpstracker.ui.widget.EasyEditText;
import com.telvario.india.gpstracker.utils.PermissionUtil;

/**
 * APN界面
 */


public class APNSettingActivity extends ReceiverMessageActivity implements View.OnClickListener, IPermissionCallBack {

    private static final String TAG = "APNSettingActivity";
    private EasyEditText mCountryCode, mPhoneNumber, mAPN, mUserName, mPassword;
    /**
     * Fixed start of every command text built in sendApnSetting.
     */
    private static final String APN_CODE = "*apn*";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apnsetting);
        setupToolbar();
        setupView();
    }


    private void setupView() {
        mCountryCode = (EasyEditText) findViewById(R.id.edit_device_country_code);
        mPhoneNumber = (EasyEditText) findViewById(R.id.edit_device_phone_number);

        mAPN = (EasyEditText) findViewById(R.id.apn_setting_apn);
        mUserName = (EasyEditText) findViewById(R.id.apn_setting_username);
        mPassword = (EasyEditText) findViewById(R.id.apn_setting_password);
        findViewById(R.id.btn_apn_setting).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Nothing happens when a required field is empty; otherwise PermissionUtil calls back one
        // of the three permission methods below.
        if (!valueIsEmpty()) {
            PermissionUtil.checkPermission(Manifest.permission.SEND_SMS, this, this);
        }
    }


    /**
     * Returns true when a required field is empty, showing a toast and focusing the first empty
     * one in the order country code, phone number, APN. User name and password are optional.
     */
    private boolean valueIsEmpty() {
        boolean isEmpty = true;
        if (mCountryCode.isEmpty()) {
            showToastShort("Country Code can not be empty");
            mCountryCode.requestFocus();
        } else if (mPhoneNumber.isEmpty()) {
            showToastShort("Phone number can not be empty");
            mPhoneNumber.requestFocus();
        } else if (mAPN.isEmpty()) {
            showToastShort("apn can not be empty");
            mAPN.requestFocus();
        } else {
            isEmpty = false;
        }
        return isEmpty;
    }

    private void sendApnSetting() {

        alertSendMessageDialog(this, new OnSendMessage() {
            @Override
            public void onConfirm() {

                // Country code and phone number are joined with no separator, e.g. "91" and
                // "12345" dial "9112345".
                String dialNumberString = mCountryCode.getText().toString()
                        + mPhoneNumber.getText().toString();

                String customHeadString = APN_CODE;
                // Empty optional fields are left out rather than sent as empty segments. APN
                // "internet" with no user name or password gives "*apn*internet**GPRS*2"; with
                // user "u" and password "p" it gives "*apn*internet*u*p**GPRS*2".
                String appendString = mAPN.getText().toString() + "*";

                if (mUserName.length() > 0)
                    appendString += mUserName.getText().toString() + "*";

                if (mPassword.length() > 0) {
                    appendString += mPassword.getText().toString() + "*";
                }
                appendString += "*GPRS*2";
                SmsManager manager = SmsManager.getDefault();
                String message = customHeadString
                        + appendString;
                // The sent-status broadcast uses the ACTION_RECEIVER_MESSAGE action from the base
                // class; no delivery report intent is passed.
                PendingIntent intent = PendingIntent.getBroadcast(APNSettingActivity.this, 0, new Intent(ACTION_RECEIVER_MESSAGE), 0);
                manager.sendTextMessage(dialNumberString, null, message, intent, null);
                showSendingDialog();
            }

            @Override
            public void onCancel() {

            }
        }, R.style.AlertsDialogTheme);


    }


    @Override
    protected void onSendMessageSuccess() {
        super.onSendMessageSuccess();
        // Both confirming and cancelling the sending dialog finish with RESULT_OK, so the caller
        // sees success however the user dismisses it.
        mSendingSMSDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                setResult(RESULT_OK);
                finish();
            }
        });
        mSendingSMSDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setResult(RESULT_OK);
                finish();
            }
        });

    }

    @Override
    public void onPermissionGranted() {
        sendApnSetting();
    }

    @Override
    public void onShouldShowRequestPermissionRationale() {
        // Shows an explanation first and requests the permission only once the user taps the
        // dialog.
        showSendSMSRequestPermissionDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestSendSMSPermission();
            }
        }, R.style.AlertDialogOrange);
    }

    @Override
    public void onShouldNotShowRequestPermissionRationale() {
        requestSendSMSPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PermissionUtil.MY_PERMISSIONS_REQUEST_SEND_SMS:
                // An empty result array, as when the request is interrupted, is treated the same
                // as a denial.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        sendApnSetting();
                    } else {
                        showToastShort("have no sms permission");
                    }
                } else {
                    showToastShort("have no sms permission");
                }
                break;
        }
    }
}
