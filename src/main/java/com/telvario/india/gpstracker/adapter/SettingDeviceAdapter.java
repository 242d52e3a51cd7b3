/*
 * Lists devices on a settings screen with each device's display name and picture. Each row has two
 * click targets, an edit button and the root view, and onClick sends them to separate listener
 * methods by view id, passing the row's adapter position. updateItem swaps in a changed device and
 * redraws its row.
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
import com.telvario.india.gpstracker.utils.HImageLoader;

import java.util.List;

public class SettingDeviceAdapter extends RecyclerView.Adapter<SettingDeviceAdapter.SettingDeviceViewHolder> {

    private List<GPSDevice> mObjects;
    private OnItemClickListener mOnItemClick;


    public SettingDeviceAdapter(List<GPSDevice> objects, OnItemClickListener onItemClickListener) {
        mObjects = objects;
        this.mOnItemClick = onItemClickListener;
    }


    /**
     * Does not notify; the caller has to refresh the view after swapping the list.
     */
    public void setSource(List<GPSDevice> devices) {
        mObjects = devices;
    }


    @Override
    public SettingDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.include_setting_item_view, parent, false);
        return new SettingDeviceViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(SettingDeviceViewHolder holder, int position) {
        GPSDevice item = getItem(position);
        holder.mDisplayName.setText(getItem(position).getDisplayName());
        HImageLoader.getInstance().displayImageView(item.getSerialNumber(), holder.mHeadPortrait);
    }

    /**
     * The device must already be in the list with the same id; it then replaces that entry at the
     * same index and rebinds that row alone.
     */
    public void updateItem(GPSDevice device) {
        GPSDevice temp = null;
        for (GPSDevice object : mObjects) {
            if (object.getId().equals(device.getId())) {
                temp = object;
                break;
            }
        }
        int index = mObjects.indexOf(temp);
        mObjects.remove(index);
        mObjects.add(index, device);
        notifyItemRangeChanged(index, 1, null);
    }

    public GPSDevice getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public int getItemCount() {
        return mObjects.size();
    }

    public class SettingDeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mDisplayName;
        private ImageView mHeadPortrait;


        public SettingDeviceViewHolder(View itemView) {
            super(itemView);
            // This adapter never fills the number view in this layout, so it is hidden.
            itemView.findViewById(R.id.master_control_number).setVisibility(View.GONE);
            mDisplayName = (TextView) itemView.findViewById(R.id.master_control_display_name);
            mHeadPortrait = (ImageView) itemView.findViewById(R.id.setting_head_portrait);
            itemView.findViewById(R.id.setting_master_control_edit_btn).setOnClickListener(this);
            itemView.findViewById(R.id.setting_root_view).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Clicks on the edit button go to onEditButtonClick, while any other registered view,
            // here the row root, goes to onItemClick.
            if (v.getId() == R.id.setting_master_control_edit_btn) {
                mOnItemClick.onEditButtonClick(position);
            } else {
                mOnItemClick.onItemClick(position);
            }
        }
    }


    public interface OnItemClickListener {
        void onItemClick(int position);

        void onEditButtonClick(int position);

    }
}
