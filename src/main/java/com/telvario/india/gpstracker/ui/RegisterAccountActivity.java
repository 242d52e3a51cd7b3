/*
 * Collects the tracker's number, the owner's mobile number and a password, and sends one SMS that
 * registers the mobile as the tracker's master number. Clicking register validates the fields,
 * then runs the SEND_SMS permission check. A grant, immediate or through
 * onRequestPermissionsResult, leads to doRegister, which asks for confirmation and sends the
 * message. After a successful send, confirming or cancelling the sending dialog finishes the
 * activity with RESULT_OK for the caller.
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

public class RegisterAccountActivity extends ReceiverMessageActivity implements View.OnClickListener, IPermissionCallBack {

    private static final String TAG = RegisterAccountActivity.class.getSimpleName();

    //追踪器标识码
    private EasyEditText deviceCountryCode;
    private EasyEditText devicePhoneNumber;
    //机主手机
    private EasyEditText mobileCountryCode;
    private EasyEditText mobilePhoneNumber;
    //密码
    private EasyEditText password;
    /**
     * Only compared with password during validation; its value is never sent.
     */
    private EasyEditText confirmPassword;

    /**
     * 主控号码设置手机号码密码格式: *master*密码*主控国码主控手机号码**GPRS*2
     */
    private static final String MASTER_CODE = "*master*";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_account);
        setupToolbar();
        setupView();
    }

    private void setupView() {
        findViewById(R.id.btn_register).setOnClickListener(this);
        deviceCountryCode = (EasyEditText) findViewById(R.id.edit_device_country_code);
        devicePhoneNumber = (EasyEditText) findViewById(R.id.edit_device_phone_number);

        mobileCountryCode = (EasyEditText) findViewById(R.id.edit_mobile_country_code);
        mobilePhoneNumber = (EasyEditText) findViewById(R.id.edit_mobile_phone_number);

        password = (EasyEditText) findViewById(R.id.edit_register_password);
        confirmPassword = (EasyEditText) findViewById(R.id.edit_register_confirm_password);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                // Validation runs before the permission check, so a missing field stops the flow
                // without any permission prompt.
                if (valueIsEmpty()) return;
                PermissionUtil.checkPermission(Manifest.permission.SEND_SMS, this, this);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PermissionUtil.MY_PERMISSIONS_REQUEST_SEND_SMS:
                // A denied or empty result only shows a toast, and the user must click register
                // again to retry.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        doRegister();
                    } else {
                        showToastShort("No SMS Permission");
                    }
                } else {// If request is cancelled, the result arrays are empty.
                    showToastShort("No SMS Permission");
                }
                return;
        }
    }

    private void doRegister() {
        alertSendMessageDialog(this, new OnSendMessage() {
            @Override
            public void onConfirm() {
                // The fields are read when the user confirms, so their values at that moment are
                // used. The address is the device country code followed by its number, with no
                // separator.
                String address = deviceCountryCode.getValue() + devicePhoneNumber.getValue();
                // For password "pw", mobile country code "7" and number "555", the text is
                // "*master*pw*7555**GPRS*2".
                String message = MASTER_CODE + password.getValue() + "*" + mobileCountryCode.getValue() + mobilePhoneNumber.getValue() + "**GPRS*2";
                SmsManager smsManager = SmsManager.getDefault();
                final Intent intent = new Intent(ACTION_RECEIVER_MESSAGE);
                // SmsManager broadcasts ACTION_RECEIVER_MESSAGE with the send result; no delivery
                // intent is given.
                PendingIntent broadcast = PendingIntent.getBroadcast(RegisterAccountActivity.this, 0, intent, 0);
                smsManager.sendTextMessage(address, null, message, broadcast, null);
                showSendingDialog();
            }

            @Override
            public void onCancel() {

            }
        }, R.style.RegisterAccountDialogTheme);

    }

    /**
     * value check
     */
    private boolean valueIsEmpty() {

        // Fields are checked in screen order. Only the first problem is reported, and focus moves
        // to that field.
        if (deviceCountryCode.isEmpty()) {
            showToastShort("Введите код страны");
            deviceCountryCode.requestFocus();
        } else if (devicePhoneNumber.isEmpty()) {
            showToastShort("Phone number can not be empty");
            devicePhoneNumber.requestFocus();
        } else if (mobileCountryCode.isEmpty()) {
            showToastShort("Введите код страны");
            mobileCountryCode.requestFocus();
        } else if (mobilePhoneNumber.isEmpty()) {
            showToastShort("Phone number can not be empty");
            mobilePhoneNumber.requestFocus();
        } else if (password.isEmpty()) {
            showToastShort("Введите пароль");
            password.requestFocus();
        } else if (confirmPassword.isEmpty()) {
            showToastShort("confirmPassword can not be empty");
            confirmPassword.requestFocus();
        } else if (!password.getValue().equals(confirmPassword.getValue())) {
            showToastShort("Two password are not match. Please retry.");
        } else {
            // Reached only when every field is filled and both passwords are equal.
            return false;
        }
        return true;
    }

    @Override
    protected void onSendMessageSuccess() {
        super.onSendMessageSuccess();
        // Either way of closing the success dialog reports RESULT_OK and closes this screen.
        mSendingSMSDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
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
        doRegister();
    }

    @Override
    public void onShouldShowRequestPermissionRationale() {
        // The rationale dialog uses the orange style, and its button starts the system permission
        // request.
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
}
