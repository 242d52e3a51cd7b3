/*
 * Adds SMS sending on top of BaseActivity. A receiver registered for ACTION_RECEIVER_MESSAGE from
 * onCreate to onDestroy turns each send result into a success or failure update of the progress
 * dialog. Subclasses first confirm with alertSendMessageDialog, then call showSendingDialog, then
 * attach a PendingIntent for that action to the SMS so the result comes back here. Permission
 * helpers show a rationale dialog and request SEND_SMS.
 */
package com.telvario.india.gpstracker.base;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.interfaces.OnSendMessage;
import com.telvario.india.gpstracker.ui.widget.EasyAlertDialog;
import com.telvario.india.gpstracker.utils.PermissionUtil;
import com.telvario.india.gpstracker.utils.ViewUtil;

public class ReceiverMessageActivity extends BaseActivity {
    /**
     * The same action string must be used by the receiver's filter here and by the sent-message
     * PendingIntent that subclasses build, or results never arrive.
     */
    public static final String ACTION_RECEIVER_MESSAGE = "receiver_message";
    private BroadcastReceiver mReceiver;

    /**
     * Created by showSendingDialog and later switched to the success or error type. The result
     * handlers expect it to exist, so showSendingDialog must run before the SMS is sent.
     */
    protected SweetAlertDialog mSendingSMSDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The outcome of a sent SMS arrives as the broadcast result code. Any code
                    // other than RESULT_OK, including the SmsManager error codes, counts as
                    // failure.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            onSendMessageSuccess();
                            break;
                        default:
                            onSendMessageFailure();
                            break;

                    }
                }
            };
        }
        // Registered on every create and paired with the unregister in onDestroy.
        registerReceiver(mReceiver, new IntentFilter(ACTION_RECEIVER_MESSAGE));

    }



    /**
     * Uses the orange alert theme by default.
     */
    protected void alertSendMessageDialog(Context context, final OnSendMessage onSendMessage) {
        alertSendMessageDialog(context, onSendMessage, R.style.AlertDialogOrange);
    }

    protected void alertSendMessageDialog(Context context, final OnSendMessage onSendMessage,int theme) {
        // Both buttons only forward to the callback. With a null callback the dialog is just a
        // prompt with no effect. The button labels are fixed strings, not resources.
        new EasyAlertDialog(context, theme)
                .setMessage(getString(R.string.send_message_alert))
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onSendMessage != null) {
                            onSendMessage.onCancel();
                        }
                    }
                })
                .setPositiveButton("Принять", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onSendMessage != null) {
                            onSendMessage.onConfirm();
                        }
                    }
                })
                .show();
    }

    protected void showSendingDialog() {
        // Replaces any earlier dialog reference, so a result that arrives later updates only the
        // newest dialog.
        mSendingSMSDialog = ViewUtil.createDialog(this, SweetAlertDialog.PROGRESS_TYPE, "Sending Message", true);
    }

    protected void showSendSMSRequestPermissionDialog(DialogInterface.OnClickListener onClickListener) {
        showSendSMSRequestPermissionDialog(onClickListener,0);
    }

    /**
     * The positive button runs the caller's listener. The negative button is given no listener.
     */
    protected void showSendSMSRequestPermissionDialog(DialogInterface.OnClickListener onClickListener,int theme) {
        new EasyAlertDialog(this,theme)
                .setMessage("SMS permission are required for this app." +
                        "do you want to try again?")
                .setPositiveButton("ALLOW",
                        onClickListener)
                .setNegativeButton("CANCEL", null)
                .show();

    }

    protected void requestSendSMSPermission() {
        // Request code 11 is what onRequestPermissionsResult receives for this request, so any
        // handler there must check for the same value.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS},
                PermissionUtil.MY_PERMISSIONS_REQUEST_SEND_SMS);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(mReceiver);
    }

    protected void onSendMessageSuccess() {

        // The dialog stays open but changes to the success type, with the orange color passed in.
        ViewUtil.changeDialogType(mSendingSMSDialog, SweetAlertDialog
                .SUCCESS_TYPE, "Message Sent", ContextCompat.getColor(this, R.color.orange));

    }

    protected void onSendMessageFailure() {
        // Same as the success case, but switches the dialog to the error type.
        ViewUtil.changeDialogType(mSendingSMSDialog, SweetAlertDialog
                .ERROR_TYPE, "Failure", ContextCompat.getColor(this, R.color
                .orange));
    }

}
