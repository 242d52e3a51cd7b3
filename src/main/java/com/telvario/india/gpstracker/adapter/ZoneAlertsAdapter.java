/*
 * Backs a ListView of zones, where each row shows the zone's name, type name, its distance from
 * the device and a small Google map with a circle of the zone's radius. Type picks the colors.
 * Each inflated row builds its map once and gets it asynchronously. onMapReady draws the item
 * stored in the MapView tag, and later binds redraw directly once the map exists. switchMode shows
 * or hides every row's delete button. Callers register getRecycleListener on the ListView so
 * scrapped rows blank their maps.
 */
package com.telvario.india.gpstracker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.model.ZoneItem;

public class ZoneAlertsAdapter extends ArrayAdapter<ZoneItem> {
    private static final String TAG = "ZoneAlertsAdapter";

    private boolean mDeleteMode;
    /**
     * May be null until setDeviceLocation is called; it is passed to ZoneItem.getDistance as is.
     */
    private LatLng mDeviceLocation;
    private OnDeleteBtnClickListener mDeleteListener;

    /**
     * The three color tables are indexed by zone type minus one, so types 1, 2 and 3 use entries
     * 0, 1 and 2.
     */
    private final int[] CIRCLE_FILL_COLOR = {
            Color.argb(100, 118, 215, 107),
            Color.argb(100, 20, 154, 204),
            Color.argb(100, 165, 14, 14),
    };
    private final int[] CIRCLE_STROKE_COLOR = {
            Color.parseColor("#3F971C"),
            Color.parseColor("#149ACC"),
            Color.parseColor("#A50E0E"),
    };
    private final int[] TEXT_COLOR = {
            Color.parseColor("#3F971C"),
            Color.parseColor("#149ACC"),
            Color.parseColor("#A50E0E")
    };


    public ZoneAlertsAdapter(Context context, OnDeleteBtnClickListener deleteListener) {
        // Resource id 0 is passed because getView inflates its own layout.
        super(context, 0);
        this.mDeleteListener = deleteListener;
    }

    public void switchMode() {
        // With no items the mode never turns on, so an empty list cannot be left in delete mode.
        if (getCount() > 0) {
            mDeleteMode = !mDeleteMode;
            notifyDataSetChanged();
        }
    }

    public void setDeviceLocation(LatLng deviceLocation) {
        this.mDeviceLocation = deviceLocation;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_alert_zone_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
            // The map is created and requested only when a row is first inflated; recycled rows
            // reuse it.
            viewHolder.initializeMapView();
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ZoneItem item = getItem(position);

        // onMapReady may arrive after this bind or after the row has been recycled, so the tag
        // holds the item it should draw.
        viewHolder.mapView.setTag(item);
        String name = item.getName();
        // A 25-character name is cut to its first 20 characters followed by "...".
        if (name.length() > 20) {
            viewHolder.zoneName.setText(name.substring(0, 20).concat("..."));
        } else {
            viewHolder.zoneName.setText(name);
        }

        // Stored so the delete button reports the row it was last bound to.
        viewHolder.position = position;
        viewHolder.zoneTypeName.setText(item.getZoneTypeName());

        // Type 2 gives index 1; a type of 0 or below is clamped to 0.
        int index = item.getType() - 1;
        if (index < 0) {
            index = 0;
        }

        int textColor = TEXT_COLOR[index];
        viewHolder.zoneTypeName.setTextColor(textColor);

        // The map stays null until onMapReady runs, and that callback draws the item itself.
        if (viewHolder.map != null) {
            setMapLocation(viewHolder.map, item.getCenter());
            // Cleared after moving the camera and before drawing, so the previous item's circle
            // does not stay on a reused map.
            viewHolder.map.clear();
            drawZoneArea(viewHolder.map, item.getCenter(), item.getRadiusMeters(), CIRCLE_FILL_COLOR[index], CIRCLE_STROKE_COLOR[index]);
        }

        viewHolder.distance.setText(item.getDistance(mDeviceLocation));

        if (mDeleteMode) {
            viewHolder.deleteBtn.setVisibility(View.VISIBLE);
        } else {
            viewHolder.deleteBtn.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static void setMapLocation(GoogleMap map, LatLng center) {
        // Zoom level 14, centered on the zone.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 14));
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    private static void drawZoneArea(GoogleMap map, LatLng center, double radius, int fillColor, int strokeColor) {
        CircleOptions options = new CircleOptions();
        options.center(center);
        options.radius(radius);
        options.fillColor(fillColor);
        options.strokeColor(strokeColor);
        // Stroke width in pixels.
        options.strokeWidth(5);
        map.addCircle(options);
    }

    private class ViewHolder implements OnMapReadyCallback, View.OnClickListener {
        private GoogleMap map;
        private TextView zoneName;
        private TextView zoneTypeName;
        private TextView distance;
        private MapView mapView;
        private View deleteBtn;
        private int position;

        public ViewHolder(View itemView) {
            mapView = (MapView) itemView.findViewById(R.id.map_view);
            mapView.setClickable(false);
            zoneName = (TextView) itemView.findViewById(R.id.zone_name);
            zoneTypeName = (TextView) itemView.findViewById(R.id.zone_type_name);
            distance = (TextView) itemView.findViewById(R.id.zone_device_distance);
            deleteBtn = itemView.findViewById(R.id.btn_real_remove_zone);
            deleteBtn.setOnClickListener(this);
        }

        public void initializeMapView() {
            if (mapView != null) {
                // A null bundle because the row has no saved map state to restore.
                mapView.onCreate(null);
                mapView.getMapAsync(this);
            }

        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            MapsInitializer.initialize(AppApplication.getInstance().getApplicationContext());
            map = googleMap;
            map.getUiSettings().setMapToolbarEnabled(false);
            // This is the item stored by the most recent getView; it is null if no bind has
            // happened yet, and then nothing is drawn.
            ZoneItem item = (ZoneItem) mapView.getTag();
            if (item != null) {
                setMapLocation(map, item.getCenter());
                // Same type-to-index mapping and clamping as in getView.
                int index = item.getType() - 1;
                if (index < 0) {
                    index = 0;
                }
                drawZoneArea(map, item.getCenter(), item.getRadiusMeters(),
                        CIRCLE_FILL_COLOR[index], CIRCLE_STROKE_COLOR[index]);
            }
        }

        @Override
        public void onClick(View v) {
            mDeleteListener.onDeleteClick(position);
        }
    }

    public AbsListView.RecyclerListener getRecycleListener() {
        return mRecycleListener;
    }

    private AbsListView.RecyclerListener mRecycleListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            ViewHolder mapHolder = (ViewHolder) view.getTag();
            if (mapHolder != null && mapHolder.map != null) {
                // Blanks the map so a scrapped row does not show its old zone until it is bound
                // again.
                mapHolder.map.clear();
                mapHolder.map.setMapType(GoogleMap.MAP_TYPE_NONE);
            }
        }
    };

    public interface OnDeleteBtnClickListener {
        void onDeleteClick(int position);
    }
}
