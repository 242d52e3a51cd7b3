/*
 * Shows the signed-in user's master number, display name and list of trackers, with entries for
 * binding an email and for APN settings. Tapping a device opens its profile, and tapping its edit
 * button opens the edit screen for a result. The edited device's id is held in mEditDeviceId until
 * onActivityResult reloads that device from the database and updates its row in the adapter.
 */
package com.telvario.india.gpstracker.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.adapter.SettingDeviceAdapter;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.fragment.BindingEmailFragment;
import com.telvario.india.gpstracker.ui.widget.VerticalSpaceItemDecoration;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.ViewUtil;

import de.hdodenhof.circleimageview.CircleImageView;

public class SettingActivity extends BaseActivity implements SettingDeviceAdapter.OnItemClickListener,
        BindingEmailFragment.OnEmailBindListener, View.OnClickListener {

    private static final String TAG = "SettingActivity";

    /**
     * Request code that ties the edit screen's result to onActivityResult.
     */
    private static final int REQUEST_EDIT = 22;

    private CircleImageView mHeadPortrait;

    private TextView mDisplayName;

    private SettingDeviceAdapter mAdapter;

    //记录点击编辑的Item
    private long mEditDeviceId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setupToolbar();
        mHeadPortrait = (CircleImageView) findViewById(R.id.setting_head_portrait);
        mDisplayName = (TextView) findViewById(R.id.master_control_display_name);
        // The master control edit button is hidden on this screen, and the root view is given a
        // white background.
        findViewById(R.id.setting_master_control_edit_btn).setVisibility(View.GONE);
        findViewById(R.id.setting_root_view).setBackgroundColor(Color.WHITE);
        findViewById(R.id.setting_bind_email).setOnClickListener(this);
        findViewById(R.id.setting_apn).setOnClickListener(this);
        setupData();
    }

    private void setupData() {
        TextView masterControlNumber = (TextView) findViewById(R.id.master_control_number);
        User currentUser = DataUtil.getUser();
        // The user is reloaded from the DAO by the id of DataUtil's user, so the name, number and
        // device list come from the stored record.
        currentUser = AppApplication.getNewSession().getUserDao().load(currentUser.getId());
        // Without a display name a default label is shown; otherwise the user's name.
        if(TextUtils.isEmpty(currentUser.getDisplayName())){
            mDisplayName.setText("Мастер номер");
        } else {
            mDisplayName.setText(currentUser.getDisplayName());
        }
        mHeadPortrait.setImageResource(R.mipmap.ic_empty_head_portrait);
        masterControlNumber.setText(currentUser.getUserName());
        RecyclerView deviceList = (RecyclerView) findViewById(R.id.device_list_view);
        // 5 dp, converted to pixels for this screen's density, is the vertical gap between device
        // rows.
        int dividerHeight = ViewUtil.dp2Px(5, this);
        deviceList.addItemDecoration(new VerticalSpaceItemDecoration(dividerHeight));
        mAdapter = new SettingDeviceAdapter(currentUser.getGPSDeviceList(), this);
        deviceList.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the edit screen triggers a reload. A cancelled edit leaves the row
        // unchanged, and the stored id is overwritten by the next edit click.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            //数据后更新,通知更新RecyclerView
            mAdapter.updateItem(AppApplication.getNewSession().getGPSDeviceDao().load(mEditDeviceId));
            // Back to -1, meaning no edit is pending.
            mEditDeviceId = -1;
        }
    }

    @Override
    public void onEditButtonClick(int position) {
        GPSDevice device = mAdapter.getItem(position);
        Intent deviceProfile = new Intent(this, DeviceProfileEditActivity.class);
        deviceProfile.putExtra("gps_device", device);
        startActivityForResult(deviceProfile, REQUEST_EDIT);
        //设置当前点击的Item
        mEditDeviceId = device.getId();
    }

    @Override
    public void onItemClick(int position) {
        // Opened with startActivity, so no result comes back and the list is not refreshed
        // afterwards.
        Intent deviceProfile = new Intent(this, DeviceProfileActivity.class);
        deviceProfile.putExtra("gps_device", mAdapter.getItem(position));
        startActivity(deviceProfile);
    }

    /**
     * Opens the email binding dialog or the APN setting screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.setting_bind_email) {
            BindingEmailFragment.newInstance().show(getSupportFragmentManager(), "binding_email");
        } else {
            startActivity(new Intent(this, APNSettingActivity.class));
        }
    }

    /**
     * Shows the newly bound email on the control that opened the dialog.
     */
    @Override
    public void onEmailBindSuccess() {
        ((TextView) findViewById(R.id.setting_bind_email)).setText(DataUtil.getUser().getEmail());
    }

    /**
     * The dialog stays open and tells the user itself.
     */
    @Override
    public void onEmailBindFailure() {
    }
}
