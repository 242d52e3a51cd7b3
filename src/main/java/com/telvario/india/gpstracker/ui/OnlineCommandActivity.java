/*
 * Lists the SMS commands that can be sent to the tracker passed in the launching intent, and sends
 * the chosen one as a text message. A row click records the position and starts the SEND_SMS
 * permission check. Once permission is granted, through onPermissionGranted or
 * onRequestPermissionsResult, showCommandFragment makes sure the device has a phone number, asks
 * for confirmation and opens OnlineCommandFragment with the row's id. That fragment calls back
 * into onCommand, which builds and sends the SMS. After a successful send, onSendMessageSuccess
 * removes the fragment once the sending dialog is confirmed or cancelled.
 */
package com.telvario.india.gpstracker.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.text.TextUtils;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.adapter.OnlineCommandAdapter;
import com.telvario.india.gpstracker.base.ReceiverMessageActivity;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.fragment.CheckDevicePhoneNumber;
import com.telvario.india.gpstracker.fragment.OnlineCommandFragment;
import com.telvario.india.gpstracker.interfaces.IPermissionCallBack;
import com.telvario.india.gpstracker.interfaces.OnSendMessage;
import com.telvario.india.gpstracker.interfaces.OnlineCommandCallback;
import com.telvario.india.gpstracker.model.command.OnlineCommandItem;
import com.telvario.india.gpstracker.ui.widget.DividerItemDecoration;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.PermissionUtil;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class OnlineCommandActivity extends ReceiverMessageActivity implements OnlineCommandAdapter.OnItemClickListener,
        OnlineCommandCallback, IPermissionCallBack {

    private static final String TAG = "OnlineCommandActivity";
    /**
     * Id given to section title rows, which stand for no command; command rows carry a view
     * resource id instead.
     */
    private static final int NON_ID = -1;

    /**
     * Tracker whose number receives the commands; it is replaced when the user fills in a missing
     * phone number.
     */
    private GPSDevice mCurrentDevice;
    private OnlineCommandAdapter mAdapter;
    /**
     * Row last clicked. It is kept because the permission check and the confirmation dialog finish
     * later, and showCommandFragment reads it back then.
     */
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_command);
        mCurrentDevice = (GPSDevice) getIntent().getSerializableExtra(Constant.EXTRA_ACTIVATED_DEVICE);
        setupToolbar();
        setupView();
    }

    private void setupView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.command_list);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.bg_line_divider));
        // The adapter gets this activity as its click listener, so row taps arrive in onItemClick.
        mAdapter = new OnlineCommandAdapter(getCommandMenu(), this);
        recyclerView.setAdapter(mAdapter);
    }

    // Item type 1 is a section title, type 2 is a command
    private List<OnlineCommandItem> getCommandMenu() {
        List<OnlineCommandItem> commandItems = new ArrayList<>(1);
        // Rows are added in display order, each title row followed by the command rows of its
        // group; only command rows carry a view id the fragment can act on.
        commandItems.add(new OnlineCommandItem(1,
                "Текущее местоположение", NON_ID));
        commandItems.add(new OnlineCommandItem(2,
                "Текущее местоположение по GPS", R.id.command_current_gps_location));
        commandItems.add(new OnlineCommandItem(2,
                "Текущее местоположение по LBS", R.id.command_current_lbs_location));
        commandItems.add(new OnlineCommandItem(1,
                "Определение местоположения ", NON_ID));
        commandItems.add(new OnlineCommandItem(2,
                "Определение местоположения ", R.id.command_real_time_track));
        commandItems.add(new OnlineCommandItem(1,
                "Задание интервала слежения", NON_ID));
        commandItems.add(new OnlineCommandItem(2,
                "Проверить GPS расположение", R.id.command_check_gps_location));
        commandItems.add(new OnlineCommandItem(2,
                "Проверить LBS расположение", R.id.command_check_lbs_location));
        commandItems.add(new OnlineCommandItem(1,
                "Режим пробуждения", NON_ID));
        commandItems.add(new OnlineCommandItem(2,
                "Режим пробуждения", R.id.command_motion_sleep));
        commandItems.add(new OnlineCommandItem(1,
                "Другие", NON_ID));
        commandItems.add(new OnlineCommandItem(2,
                "Запрос состояния", R.id.command_status_query));
        commandItems.add(new OnlineCommandItem(2,
                "Информация об устройстве", R.id.command_device_information));
        commandItems.add(new OnlineCommandItem(2,
                "сброс", R.id.command_reset_setting));
        commandItems.add(new OnlineCommandItem(2,
                "Выключить питание", R.id.command_power_off));
        return commandItems;
    }

    @Override
    public void onItemClick(int position) {
        // Only the position is stored here. What happens next depends on the permission outcome,
        // which arrives in onPermissionGranted, one of the rationale callbacks or
        // onRequestPermissionsResult.
        mPosition = position;
        PermissionUtil.checkPermission(Manifest.permission.SEND_SMS, this, this);

    }

    @Override
    public void onCommand(String command) {
        String cmd;
        // This exact command is sent unchanged; every other command gets "*GPRS*2" appended, so
        // "ABC" is sent as "ABC*GPRS*2".
        if ("88888888".equals(command)) {
            cmd = command;
        } else {
            cmd = command + "*GPRS*2";
        }
        showSendingDialog();
        // The address is the country code and phone number joined with no separator, so code "7"
        // and number "555" give "7555".
        String address = mCurrentDevice.getCountryCode() + mCurrentDevice.getPhoneNumber();
        SmsManager smsManager = SmsManager.getDefault();
        Intent intent = new Intent(ACTION_RECEIVER_MESSAGE);
        // SmsManager broadcasts this ACTION_RECEIVER_MESSAGE intent when the send result is known.
        // No delivery intent is passed, so no delivery report is requested.
        PendingIntent broadcast = PendingIntent.getBroadcast(this, 0, intent, 0);
        smsManager.sendTextMessage(address, null, cmd, broadcast, null);
    }

    @Override
    protected void onSendMessageSuccess() {
        super.onSendMessageSuccess();
        // Both listeners find the fragment by the tag "OnlineCommandFragment", which must stay
        // equal to the tag used when showCommandFragment shows it.
        mSendingSMSDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
                Fragment f = getSupportFragmentManager().findFragmentByTag("OnlineCommandFragment");
                getSupportFragmentManager().beginTransaction().remove(f).commit();
            }
        });

        // Cancelling the dialog, not only confirming it, also closes the command fragment.
        mSendingSMSDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Fragment f = getSupportFragmentManager().findFragmentByTag("OnlineCommandFragment");
                getSupportFragmentManager().beginTransaction().remove(f).commit();
            }
        });
    }

    @Override
    public void onPermissionGranted() {
        showCommandFragment();
    }

    private void showCommandFragment() {
        // Stops here when the number is missing. The phone number dialog re-enters this method
        // after the user saves a number.
        if (devicePhoneNumberIsEmpty()) return;
        alertSendMessageDialog(this, new OnSendMessage() {
            @Override
            public void onConfirm() {
                // The item is looked up only at confirm time, from the stored position. The
                // fragment then receives that row's id, for example R.id.command_power_off for the
                // power-off row.
                OnlineCommandItem item = mAdapter.getItem(mPosition);
                Bundle args = new Bundle();
                args.putInt("itemId", item.getId());
                OnlineCommandFragment.getInstance(args, OnlineCommandActivity.this).show(getSupportFragmentManager(), "OnlineCommandFragment");
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PermissionUtil.MY_PERMISSIONS_REQUEST_SEND_SMS:
                // Only the first result is read because only SEND_SMS is requested here. A grant
                // takes the same path as onPermissionGranted, while a denial or an empty array
                // shows a toast.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        showCommandFragment();
                    } else {
                        showToastShort("have no sms permission");
                    }
                } else {// If request is cancelled, the result arrays are empty.
                    showToastShort("have no sms permission");
                }
                // Request codes other than the SMS one are ignored.
                return;
        }
    }

    @Override
    public void onShouldShowRequestPermissionRationale() {
        // The system permission request is made only when the explanation dialog's button is
        // clicked.
        showSendSMSRequestPermissionDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestSendSMSPermission();
            }
        });
    }

    @Override
    public void onShouldNotShowRequestPermissionRationale() {
        requestSendSMSPermission();
    }

    /**
     * 检查当前设备是否设置 了电话号码
     */
    private boolean devicePhoneNumberIsEmpty() {
        // Counts as empty when the number is empty, whether or not a country code is set; a
        // country code alone is no address.
        boolean devicePhoneNumberIsEmpty = TextUtils.isEmpty(mCurrentDevice.getPhoneNumber());
        if (devicePhoneNumberIsEmpty) {
            Bundle args = new Bundle();
            args.putSerializable("device", mCurrentDevice);
            CheckDevicePhoneNumber dialog = CheckDevicePhoneNumber.getInstance(args, new CheckDevicePhoneNumber.OnUpdateDevicePhoneNumberDone() {
                @Override
                public void onUpdateDone(GPSDevice device) {
                    // The updated device replaces the held one so the retry below sees the new
                    // number. Its id is also saved as JSON in shared preferences under
                    // "edit_device_profile".
                    mCurrentDevice = device;
                    String jsonString = JSONUtil.generateJSON(mCurrentDevice.getId()).toString();
                    SharedPreferencesUtils.getInstance().putString("edit_device_profile", jsonString);
                    // The retry runs the empty check again, so a number that is still empty shows
                    // the dialog again.
                    showCommandFragment();
                }
            });

            dialog.show(getSupportFragmentManager(), "");
        }
        return devicePhoneNumberIsEmpty;
    }

}
