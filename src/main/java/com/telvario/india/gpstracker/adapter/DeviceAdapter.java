/*
 * Shows devices in a RecyclerView, keeping a parallel list of per-row view states that is read by
 * the same position. Replacing the device list rebuilds the states, so every row starts out not
 * activated and not requesting. setState and toggleActivated change a state and rebind its row.
 * onBindViewHolder turns that state into the shadow, check mark and progress views.
 * getActivatedDevice and getActivatedDevices read the selection back for callers.
 */
package com.telvario.india.gpstracker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.model.GPSDeviceViewState;
import com.telvario.india.gpstracker.utils.HImageLoader;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceHolder> {

    private List<GPSDevice> mObjects;
    /**
     * Must stay the same length as mObjects; updateItem swaps an element in place, so it keeps the
     * two lists aligned.
     */
    private List<GPSDeviceViewState> mStates;

    public DeviceAdapter(List<GPSDevice> objects) {
        mObjects = objects;
        fillStatusList();
    }

    public List<GPSDevice> getObjects() {
        return mObjects;
    }

    public void setObjects(List<GPSDevice> objects) {
        mObjects = objects;
        fillStatusList();
    }

    /**
     * Returns the first activated device, or the first device when none is activated; it returns
     * null only for an empty list.
     */
    public GPSDevice getActivatedDevice() {
        if (getItemCount() == 0) {
            return null;
        }
        GPSDevice device = null;
        for (int i = 0; i < mStates.size(); i++) {
            if (mStates.get(i).isActivated()) {
                device = mObjects.get(i);
                break;
            }
        }

        return device == null ? mObjects.get(0) : device;
    }

    public List<GPSDevice> getActivatedDevices() {
        List<GPSDevice> ret;
        // This check is null only for an empty list. A non-empty list with nothing activated also
        // gives an empty result, because the loop collects only activated rows and does not use
        // the first-device fallback.
        if (getActivatedDevice() == null) {
            ret = new ArrayList<>(0);
        } else {
            ret = new ArrayList<>();
            for (int i = 0; i < mStates.size(); i++) {
                if (mStates.get(i).isActivated()) {
                    ret.add(mObjects.get(i));
                }
            }
        }
        return ret;
    }

    /**
     * Reads getItemCount, so it must run after mObjects is assigned. Each device gets a fresh
     * default state.
     */
    private void fillStatusList() {
        mStates = new ArrayList<>(getItemCount());
        for (int i = 0; i < getItemCount(); i++) {
            mStates.add(new GPSDeviceViewState());
        }
    }

    public void setState(int position, boolean requesting, boolean activated) {
        GPSDeviceViewState state = mStates.get(position);
        state.setActivated(activated);
        state.setRequesting(requesting);
        // A null payload makes RecyclerView do a full rebind of that single row.
        notifyItemRangeChanged(position, 1, null);
    }

    public void toggleActivated(int position) {
        GPSDeviceViewState state = mStates.get(position);
        state.setActivated(!state.isActivated());
        notifyItemRangeChanged(position, 1, null);
    }

    /**
     * Does not notify, so the progress view changes only the next time this row is bound.
     */
    public void setRequesting(int position, boolean requesting) {
        mStates.get(position).setRequesting(requesting);
    }

    /**
     * Matches by id and puts the new object at the old index, so positions and the state list stay
     * aligned. An id not in the list is ignored.
     */
    public void updateItem(GPSDevice item) {
        GPSDevice temp = null;
        for (GPSDevice object : mObjects) {
            if (object.getId().equals(item.getId())) {
                temp = object;
                break;
            }
        }
        if (temp == null) {
            return;
        }
        int i = mObjects.indexOf(temp);
        mObjects.remove(i);
        mObjects.add(i, item);
        notifyItemRangeChanged(i, 1, null);
    }

    public boolean isActivated(int position) {
        return mStates.get(position).isActivated();
    }

    public static class DeviceHolder extends RecyclerView.ViewHolder {

        private ImageView mHeadPortrait;
        private TextView mDisplayName;
        private ImageView mActivated;
        private View mShadow;
        private View mProgress;


        public DeviceHolder(View itemView) {
            super(itemView);
            mDisplayName = (TextView) itemView.findViewById(R.id.device_item_display_name);
            mHeadPortrait = (ImageView) itemView.findViewById(R.id.device_item_head_portrait);
            mActivated = (ImageView) itemView.findViewById(R.id.device_item_activated);
            mProgress = itemView.findViewById(R.id.loading_data);
            mShadow = itemView.findViewById(R.id.image_shadow);
        }
    }

    @Override
    public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_device_item, parent, false);
        return new DeviceHolder(rootView);
    }

    @Override
    public void onBindViewHolder(DeviceHolder holder, int position) {
        GPSDevice item = getItem(position);
        String displayName = item.getDisplayName();
        int length = displayName.length();
        // Long names keep the first and last three characters: "ABCDEFGHIJ" (10 characters) shows
        // as "ABC...HIJ", and names of up to 8 characters show in full.
        if (length > 8) {
            displayName = displayName.substring(0, 3) + "..." + displayName.substring(length - 3, length);
        }
        holder.mDisplayName.setText(displayName);
        if (mStates.get(position).isActivated()) {
            holder.mShadow.setVisibility(View.VISIBLE);
            holder.mActivated.setVisibility(View.VISIBLE);
        } else {
            holder.mShadow.setVisibility(View.GONE);
            holder.mActivated.setVisibility(View.GONE);
        }
        if (mStates.get(position).isRequesting()) {
            holder.mProgress.setVisibility(View.VISIBLE);
        } else {
            holder.mProgress.setVisibility(View.GONE);
        }
        // The picture is looked up by serial number, not by id.
        HImageLoader.getInstance().displayImageView(item.getSerialNumber(), holder.mHeadPortrait);
    }

    public GPSDevice getItem(int position) {
        return mObjects.get(position);
    }

    /**
     * Returns the first device with an equal serial number, or null if none matches.
     */
    public GPSDevice getItemBySerialNumber(String serialNumber) {
        for (GPSDevice device : mObjects) {
            if (device.getSerialNumber().equals(serialNumber)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return mObjects.size();
    }
}
