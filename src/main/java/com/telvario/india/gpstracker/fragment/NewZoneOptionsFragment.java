/*
 * Drives the options form for creating or editing a geofence zone: name, enter and leave
 * checkboxes, a radius seek bar, a zone-type radio group and a list of devices the user can
 * toggle. Radius and type changes are passed on at once to OnZoneListener. Save runs a chain of
 * callbacks: in edit mode it deletes the old zone first, then adds the zone and binds each
 * selected device one request at a time through a single reused BindZoneBusiness. After the last
 * bind it finishes the activity. In edit mode, creating the view also queries each listed device
 * in turn and toggles the rows already bound to the zone; the mPause flag halts both chains.
 */
package com.telvario.india.gpstracker.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.adapter.DeviceAdapter;
import com.telvario.india.gpstracker.business.AddNewZoneBusiness;
import com.telvario.india.gpstracker.business.BindZoneBusiness;
import com.telvario.india.gpstracker.business.DeleteZoneBusiness;
import com.telvario.india.gpstracker.business.GetZonesByDeviceBusiness;
import com.telvario.india.gpstracker.business.ICallback;
import com.telvario.india.gpstracker.business.ResultObject;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.listener.RecyclerItemClickListener;
import com.telvario.india.gpstracker.model.ZoneItem;
import com.telvario.india.gpstracker.ui.NewZoneActivity;
import com.telvario.india.gpstracker.ui.widget.EasyEditText;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.GMapUtil;
import com.telvario.india.gpstracker.utils.NetworkUtils;
import com.telvario.india.gpstracker.utils.ViewUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewZoneOptionsFragment extends Fragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Starting value of mRadius until the seek bar reports progress; initEditMode fills the seek
     * bar from GMapUtil.toRadiusMeters, so the value is handled as meters.
     */
    public static final int DEFAULT_RADIUS = 500;
    private static final String TAG = "NewZoneOptionsFragment";
    private EasyEditText mZoneName;
    private AppCompatCheckBox mLeave;
    private AppCompatCheckBox mEnter;
    private AppCompatSeekBar mRadiusControl;
    private OnZoneListener mListener;
    private RadioGroup mZoneTypeGroup;
    /**
     * Zone type code sent to the server: 1 for safe, 3 for danger, 2 for one-time, as mapped in
     * onCheckedChanged and initEditMode.
     */
    private int mZoneType = 1;
    private int mRadius = DEFAULT_RADIUS;
    private DeviceAdapter mAdapter;
    private SweetAlertDialog mLoadingDialog;
    private BindZoneBusiness mBindZoneBusiness;
    /**
     * In edit mode this holds the edited zone's id, which is used as the delete target and matched
     * against BindFenceId. After a successful add it holds the id the server returned, and every
     * bind request uses that id.
     */
    private int mNewZoneId;
    /**
     * Snapshot of the activated devices taken when Save is clicked, so toggling rows during a save
     * does not change the bind chain.
     */
    private List<GPSDevice> mBindDevices;
    /**
     * Index into mBindDevices of the device currently being bound. It is advanced only in reBind
     * and reset to 0 when a save starts binding, on finish or pause.
     */
    private int mBindPosition;
    /**
     * Set in onPause and cleared in onResume; while it is set, pending bind and query chains stop
     * at their next callback.
     */
    private boolean mPause;
    // 12: new zone, 11: edit an existing zone
    private int mMode = NewZoneActivity.ADD;
    /**
     * Index into mAdapter of the device whose bindings are being queried in edit mode; reQuery
     * advances it, and it returns to 0 after the last device or on pause.
     */
    private int mQueryPosition;
    private GetZonesByDeviceBusiness mQueryDeviceBindBusiness;
    private int mThemeColor;
    /**
     * One callback instance serves every bind request in the chain, so the device it answers for
     * is whatever mBindPosition points at when the answer arrives.
     */
    private final ICallback mBindZoneCallback = new ICallback() {
        @Override
        public void onSuccess(ResultObject result) {
            // The bind step continues to the next device only when the server reports success;
            // a reported failure stops the chain like a transport failure.
            JSONObject json = (JSONObject) result.getObj();
            if ("Success".equals(json.optString("Status"))) {
                Log.d(TAG, "bind success");
                reBind();
            } else {
                Log.d(TAG, "bind failure");
                ViewUtil.changeDialogType(mLoadingDialog, SweetAlertDialog.ERROR_TYPE, "Bind zone failure", getThemeColor());
            }
        }

        @Override
        public void onFailure(ResultObject result) {
            Log.d(TAG, "Bind zone failure");
            // The chain stops here; the dialog switches to an error and mBindPosition keeps its
            // value until the next save starts binding again.
            ViewUtil.changeDialogType(mLoadingDialog, SweetAlertDialog.ERROR_TYPE, "Bind zone failure", getThemeColor());
        }

    };

    private final ICallback mQueryDeviceBind = new ICallback() {
        @Override
        public void onSuccess(ResultObject result) {
            // Only a result status of 1 is searched for the zone; any other status skips the
            // search but still moves on to the next device.
            if (result.getStatus() == 1) {
                JSONArray array = (JSONArray) result.getObj();
                for (int i = 0; i < array.length(); i++) {
                    // The break means a device is toggled at most once, even if the zone id
                    // appears several times in its list.
                    if (array.optJSONObject(i).optInt("BindFenceId") == mNewZoneId) {
                        mAdapter.toggleActivated(mQueryPosition);
                        break;
                    }
                }
            }
            // Success and failure both advance, so one failed query does not stop the remaining
            // devices from being checked.
            reQuery();
        }

        @Override
        public void onFailure(ResultObject result) {
            reQuery();
        }
    };

    public void setOnZoneListener(OnZoneListener listener) {
        this.mListener = listener;
    }

    /**
     * The args carry NewZoneActivity.EXTRA_VIEW_TYPE and, for edit mode, a ZoneItem under
     * EXTRA_ZONE_ITEM.
     */
    public static NewZoneOptionsFragment getInstance(Bundle args) {
        NewZoneOptionsFragment instance = new NewZoneOptionsFragment();
        instance.setArguments(args);
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.include_new_zone_options, container, false);
        setupView(root);
        // Must run after setupView, because it writes to the views and reads mAdapter. In edit
        // mode it calls mListener through onProgressChanged and the radio group, so
        // setOnZoneListener has to be called before the view is created.
        initEditMode();
        return root;
    }


    private void initEditMode() {
        if (getArguments() != null) {
            // Bundle.getInt returns 0 for a missing key, which is not EDIT, so such a fragment
            // saves as a new zone.
            mMode = getArguments().getInt(NewZoneActivity.EXTRA_VIEW_TYPE);
            if (mMode == NewZoneActivity.EDIT) {
                ZoneItem item = getArguments().getParcelable(NewZoneActivity.EXTRA_ZONE_ITEM);
                if (item == null) {
                    // Edit mode without a ZoneItem fails at view creation instead of later, when a
                    // null id would be used.
                    throw new IllegalArgumentException();
                }
                mNewZoneId = item.getId();
                mEnter.setChecked(item.getEnter());
                mLeave.setChecked(item.getLeave());
                mZoneType = item.getType();
                // Any type other than 1 or 3 selects the one-time button. The check call can fire
                // onCheckedChanged, which sets mZoneType again and notifies the listener.
                int buttonId = mZoneType == 1 ? R.id.btn_safe_zone : mZoneType==3 ? R.id.btn_danger_zone : R.id.btn_one_time_zone;
                mZoneTypeGroup.check(buttonId);
                mZoneName.setText(item.getName());
                // The stored center and radius are converted into a distance for the seek bar. The
                // int cast truncates, so 499.7 becomes 499.
                int radius = (int) GMapUtil.toRadiusMeters(item.getCenter(), item.getRadius());
                mRadiusControl.setProgress(radius);
                // Called directly because setProgress notifies only when the value changes and
                // clamps it to the bar's range. The direct call makes sure mRadius and the
                // listener get the computed radius.
                onProgressChanged(mRadiusControl, radius, true);
                if (NetworkUtils.isOnline(getActivity())) {
                    // check bound devices
                    if (mAdapter.getItemCount() > 0) {
                        // The query chain starts at mQueryPosition, which is 0 here, and runs only
                        // when online and at least one device is listed.
                        queryDeviceBind();
                    }
                }
            }
        }
    }

    private void setupView(View root) {
        mZoneName = (EasyEditText) root.findViewById(R.id.edit_new_zone_name);
        mLeave = (AppCompatCheckBox) root.findViewById(R.id.btn_on_leave);
        mEnter = (AppCompatCheckBox) root.findViewById(R.id.btn_on_enter);

        mRadiusControl = (AppCompatSeekBar) root.findViewById(R.id.sb_radius_control);
        mRadiusControl.setOnSeekBarChangeListener(this);

        root.findViewById(R.id.btn_new_zone_save).setOnClickListener(this);
        mZoneTypeGroup = (RadioGroup) root.findViewById(R.id.btn_group_zone_type);
        mZoneTypeGroup.setOnCheckedChangeListener(this);

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.new_zone_users);

        List<GPSDevice> devices = DataUtil.getUser().getGPSDeviceList();
        if (devices.size() == 0) {
            // The in-memory user has no devices, so the user is loaded again from the DAO session
            // by id and its device list is used.
            devices = AppApplication.getNewSession().getUserDao().load(DataUtil.getUser().getId()).getGPSDeviceList();
        }
        mAdapter = new DeviceAdapter(devices);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(),
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Tapping a row flips its activated state; Save binds only the activated
                        // rows.
                        mAdapter.toggleActivated(position);
                    }
                }));

    }


    @Override
    public void onClick(View v) {
        // Validation order matters: an empty name is reported before the device check, and either
        // failure returns before any dialog or request.
        if (mZoneName.isEmpty()) {
            Toast.makeText(getActivity(), "Zone name can not be empty", Toast.LENGTH_SHORT).show();
            return;
        }
        mBindDevices = mAdapter.getActivatedDevices();
        if (mBindDevices.size() == 0) {
            Toast.makeText(getActivity(), "Please bind at least one device.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mMode == NewZoneActivity.EDIT) {
            editZone();
        } else {
            addNewZone();
        }

    }

    private void editZone() {
        showLoadingDialog();
        String name = mZoneName.getValue();
        String points = getPoints();
        // Editing deletes the old zone and then adds it again under a new id, so the id changes on
        // every edit. The add runs only if the delete reports Status 1. Otherwise, or on failure,
        // the loading dialog switches to an error.
        new DeleteZoneBusiness(points, name, mZoneType, 1, mNewZoneId, new ICallback() {
            @Override
            public void onSuccess(ResultObject result) {
                JSONObject json = (JSONObject) result.getObj();
                int statusCode = json.optInt("Status");
                if (statusCode==1) {
                    addNewZone();
                } else {
                    ViewUtil.changeDialogType(mLoadingDialog, SweetAlertDialog.ERROR_TYPE, "Delete zone failure", getThemeColor());
                }
            }

            @Override
            public void onFailure(ResultObject result) {
                ViewUtil.changeDialogType(mLoadingDialog, SweetAlertDialog.ERROR_TYPE, result.getMessage(), getThemeColor());
            }
        }).execute();
    }

    private void addNewZone() {
        // When reached from editZone a dialog is already showing, and showLoadingDialog keeps it,
        // so the edit and the add share one dialog.
        showLoadingDialog();
        String name = mZoneName.getValue();
        String points = getPoints();
        new AddNewZoneBusiness(points, name, new ICallback() {
            @Override
            public void onSuccess(ResultObject result) {
                JSONObject json = (JSONObject) result.getObj();
                int statusCode = json.optInt("Status");
                if (statusCode==1) {
                    // bind
                    setHasChange();
                    mNewZoneId = json.optInt("Id");
                    // Reset so binding always starts with the first snapshot device, whatever an
                    // earlier failed chain left behind.
                    mBindPosition = 0;
                    startBind();
                } else {
                    ViewUtil.changeDialogType(mLoadingDialog, SweetAlertDialog.ERROR_TYPE, "Add zone failure", getThemeColor());
                }
            }

            @Override
            public void onFailure(ResultObject result) {
                ViewUtil.changeDialogType(mLoadingDialog, SweetAlertDialog.ERROR_TYPE, result.getMessage(), getThemeColor());
            }
        }).execute();
    }

    /**
     * Requires the fragment to be hosted by NewZoneActivity; any other host fails the cast.
     */
    private void setHasChange() {
        ((NewZoneActivity) getActivity()).setHasChange(true);
    }

    private void showLoadingDialog() {
        // A new progress dialog is created only when none exists or the current one is hidden.
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            mLoadingDialog = ViewUtil.createDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE, "Please wait...", true);
            mLoadingDialog.setCancelable(false);
        }
    }

    @NonNull
    private String getPoints() {
        LatLng center = ((NewZoneActivity) getActivity()).getZoneCenter();
        LatLng radius = GMapUtil.toRadiusLatLng(center, mRadius);
        // US symbols keep '.' as the decimal separator in every locale. The pattern "#.000000"
        // drops a leading zero, so 12.5 gives "12.500000" while 0.5 gives ".500000".
        DecimalFormat df = new DecimalFormat("#.000000", DecimalFormatSymbols.getInstance(Locale.US));
        // Result shape is "centerLat,centerLng_edgeLat,edgeLng", where the edge point comes from
        // GMapUtil.toRadiusLatLng at mRadius.
        return df.format(center.latitude) + "," + df.format(center.longitude)
                + "_" + df.format(radius.latitude) + "," + df.format(radius.longitude);
    }

    private void startBind() {
        // Reads the device at mBindPosition; the caller must keep that index below
        // mBindDevices.size().
        String serialNumber = mBindDevices.get(mBindPosition).getSerialNumber();
        String name = mZoneName.getValue();
        // Name, enter, leave and type are read again at each step, so a checkbox changed during
        // the chain affects only the later devices.
        int leave = mLeave.isChecked() ? 1 : 0;
        int enter = mEnter.isChecked() ? 1 : 0;
        if (mBindZoneBusiness == null) {
            mBindZoneBusiness = new BindZoneBusiness(mNewZoneId, mZoneType, enter, leave, name, serialNumber, mBindZoneCallback);
        } else {
            // The business object is reused across steps, and all six fields are reset before
            // every execute so nothing carries over from the previous device.
            mBindZoneBusiness.setSerialNumber(serialNumber);
            mBindZoneBusiness.setEnter(enter);
            mBindZoneBusiness.setLeave(leave);
            mBindZoneBusiness.setName(name);
            mBindZoneBusiness.setFenceId(mNewZoneId);
            mBindZoneBusiness.setZoneType(mZoneType);
        }
        mBindZoneBusiness.execute();
    }

    private void reBind() {
        if (!mPause) {
            mBindPosition++;
            // With 3 devices, binds run at positions 0, 1 and 2; after the third success the index
            // becomes 3, which equals the size, so the chain ends.
            if (mBindPosition<mBindDevices.size()) {
                startBind();
            } else {
                setHasChange();
                mLoadingDialog.dismiss();
                // The activity is finished only once every selected device has bound; the index is
                // reset afterwards for any later save.
                getActivity().finish();
                mBindPosition = 0;
            }
        }
    }

    private void reQuery() {
        if (!mPause) {
            mQueryPosition++;
            if (mQueryPosition<mAdapter.getItemCount()) {
                // The query chain repeats for each adapter row until the row count is reached,
                // then resets to the first row.
                queryDeviceBind();
            } else {
                mQueryPosition = 0;
            }
        }
    }

    private void queryDeviceBind() {
        String serialNumber = mAdapter.getItem(mQueryPosition).getSerialNumber();
        if (mQueryDeviceBindBusiness == null) {
            mQueryDeviceBindBusiness = new GetZonesByDeviceBusiness(serialNumber, mQueryDeviceBind);
        } else {
            mQueryDeviceBindBusiness.setSerialNumber(serialNumber);
        }
        mQueryDeviceBindBusiness.execute();
    }


    @Override
    public void onResume() {
        super.onResume();
        mPause = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mPause = true;
        // An answer that comes while paused is dropped; one that comes after onResume is taken
        // as the first device's.
        mBindPosition = 0;
        mQueryPosition = 0;
    }

    private int getThemeColor() {
        // 0 marks the cached color as not yet parsed, so the string is parsed only on first use.
        if (mThemeColor == 0) {
            mThemeColor =  Color.parseColor("#f96805");
        }
        return mThemeColor;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Besides telling the listener, this sets mZoneType, which later add and bind requests
        // send; unknown ids change nothing.
        switch (checkedId) {
            case R.id.btn_safe_zone:
                mZoneType = 1;
                mListener.onZoneTypeSafe();
                break;
            case R.id.btn_danger_zone:
                mZoneType = 3;
                mListener.onZoneTypeDanger();
                break;
            case R.id.btn_one_time_zone:
                mZoneType = 2;
                mListener.onZoneTypeOneTime();
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for both user and programmatic changes, so mRadius always matches the last reported
        // progress that getPoints uses.
        mRadius = progress;
        mListener.onRadiusChange(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Host callbacks for live changes; every method is called without a null check, so a listener
     * must be set before any change fires.
     */
    public interface OnZoneListener {
        void onRadiusChange(int radius);
        void onZoneTypeSafe();
        void onZoneTypeOneTime();
        void onZoneTypeDanger();
    }
}
