/*
 * Lists the geofence zones bound to the device passed in the "activated_device" extra. On creation
 * it starts two independent requests: one fills the adapter with zones, and the other gives the
 * adapter the device's last known position. Deleting a zone goes from the adapter's delete button
 * to a confirmation dialog, then a delete request, then a full reload. The menu reloads the list
 * or opens NewZoneActivity, whose RESULT_OK triggers another reload. The remove button only
 * toggles the adapter's mode.
 */
package com.telvario.india.gpstracker.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.adapter.ZoneAlertsAdapter;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.business.DeleteZoneBusiness;
import com.telvario.india.gpstracker.business.GetLastPointBusiness;
import com.telvario.india.gpstracker.business.GetZonesByDeviceBusiness;
import com.telvario.india.gpstracker.business.ICallback;
import com.telvario.india.gpstracker.business.ResultObject;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.fragment.ZoneListFragment;
import com.telvario.india.gpstracker.model.ZoneItem;
import com.telvario.india.gpstracker.ui.widget.EasyAlertDialog;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.GMapUtil;
import com.telvario.india.gpstracker.utils.ViewUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZoneAlertsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ZoneAlertsActivity";
    /**
     * Request code for NewZoneActivity; only a RESULT_OK coming back with this code reloads the
     * list.
     */
    public static final int REQUEST_CODE_REFRESH = 11;

    private ZoneAlertsAdapter mAdapter;
    private String mSerialNumber;
    private SweetAlertDialog mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);
        setupToolbar();
        // The adapter must exist before either query runs, because both callbacks write into it.
        setupView();
        GPSDevice device = (GPSDevice) getIntent().getSerializableExtra(Constant.EXTRA_ACTIVATED_DEVICE);
        mSerialNumber = device.getSerialNumber();
        queryZones();
        queryDeviceLastPoint();
    }

    private void queryDeviceLastPoint() {
        new GetLastPointBusiness(mSerialNumber, new ICallback() {
            @Override
            public void onSuccess(ResultObject result) {
                if (result.getStatus() == 1) {
                    // Status 1 carries the point; Lat and Lng come from the first array element,
                    // and org.json's optDouble gives NaN for a missing key.
                    JSONObject o = ((JSONArray) result.getObj()).optJSONObject(0);
                    mAdapter.setDeviceLocation(new LatLng(o.optDouble("Lat"), o.optDouble("Lng")));
                }
            }

            @Override
            public void onFailure(ResultObject result) {
                Log.d(TAG, result.getMessage());
            }
        }).execute();
    }

    private void queryZones() {
        // A new loading dialog is created on every reload and dismissed on both outcomes.
        mLoading = ViewUtil.createDialog(this, SweetAlertDialog.PROGRESS_TYPE, "Загрузка…", true);
        new GetZonesByDeviceBusiness(mSerialNumber, new ICallback() {
            @Override
            public void onSuccess(ResultObject result) {
                // The list is cleared on any successful response, so a status other than 1 leaves
                // it empty.
                mAdapter.clear();
                if (result.getStatus() == 1) {
                    addZoneItems((JSONArray) result.getObj());
                }
                mLoading.dismiss();
            }

            @Override
            public void onFailure(ResultObject result) {
                mLoading.dismiss();
            }
        }).execute();
    }

    private void addZoneItems(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            ZoneItem item = new ZoneItem();
            String points = o.optString("Points");
            // Points has the form "lat,lng_lat,lng": the first pair is the center and the second
            // is a point stored as the radius. For example, "12.5,77.6_12.51,77.6" gives center
            // (12.5, 77.6) and radius point (12.51, 77.6). Any other shape makes the indexing or
            // parsing below throw.
            String[] pairs = points.split("_");
            String[] center = pairs[0].split(",");
            String[] radius = pairs[1].split(",");
            double cLat = Double.parseDouble(center[0]);
            double cLng = Double.parseDouble(center[1]);
            double rLat = Double.parseDouble(radius[0]);
            double rLng = Double.parseDouble(radius[1]);
            item.setCenter(new LatLng(cLat, cLng));
            item.setRadius(new LatLng(rLat, rLng));
            item.setType(o.optInt("ZoneType"));
            item.setId(o.optInt("BindFenceId"));
            item.setName(o.optString("FenceName"));
            item.setLeave(o.optInt("IsLeave"));
            item.setEnter(o.optInt("IsEnter"));
            Log.d(TAG, "zone type == " + item.getType() + " zone name == " + item.getName());
            mAdapter.add(item);
        }
        // Sorting by ascending zone type puts lower types first; subtracting the values is enough
        // for small int type codes.
        if (mAdapter.getCount() > 0) {
            mAdapter.notifyDataSetChanged();
            mAdapter.sort(new Comparator<ZoneItem>() {
                @Override
                public int compare(ZoneItem lhs, ZoneItem rhs) {
                    return lhs.getType() - rhs.getType();
                }
            });
        }
    }

    private void setupView() {
        ZoneListFragment listFragment = (ZoneListFragment) getSupportFragmentManager().findFragmentById(R.id.list);
        // Text shown by the list fragment when the adapter is empty.
        listFragment.setEmptyText("Нету данных");
        mAdapter = new ZoneAlertsAdapter(this, mDeleteBtnListener);
        listFragment.setListAdapter(mAdapter);
        // Lets the adapter react when the list view recycles one of its rows.
        listFragment.getListView().setRecyclerListener(mAdapter.getRecycleListener());
        findViewById(R.id.btn_remove_zone).setOnClickListener(this);
    }

    /**
     * A field initializer, so the listener already exists when setupView hands it to the adapter.
     */
    private final ZoneAlertsAdapter.OnDeleteBtnClickListener mDeleteBtnListener = new ZoneAlertsAdapter.OnDeleteBtnClickListener() {
        @Override
        public void onDeleteClick(int position) {
            showDeleteDialog(position);
        }
    };

    private void showDeleteDialog(final int position) {
        new EasyAlertDialog(this, R.style.AlertDialogOrange)
              .setMessage("Удалить " + mAdapter.getItem(position).getName() + " ?")
              .setTitle("Предупреждение")
              .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // The position captured when the dialog opened is the one deleted; the
                      // negative button has no listener and just closes the dialog.
                      deleteZone(position);
                  }
              })
              .setNegativeButton("Выйти", null)
              .show();
    }

    private void deleteZone(int position) {
        ZoneItem item = mAdapter.getItem(position);
        LatLng center = item.getCenter();
        // The stored radius point is turned into a distance in meters from the center and then
        // back into a point, so the request gets a radius point that GMapUtil has rebuilt.
        LatLng radius = GMapUtil.toRadiusLatLng(center, GMapUtil.toRadiusMeters(center, item.getRadius()));
        // Six fixed decimals and no forced integer digit, so 12.5 formats as "12.500000" and 0.5
        // as ".500000".
        DecimalFormat df = new DecimalFormat("#.000000", DecimalFormatSymbols.getInstance(Locale.US));
        String points = df.format(center.latitude) + "," + df.format(center.longitude) + "_" + df.format(radius.latitude) + "," + df.format(radius.longitude);
        new DeleteZoneBusiness(points, item.getName(), item.getType(), 1, item.getId(), new ICallback() {
            @Override
            public void onSuccess(ResultObject result) {
                showToastShort("Success");
                Log.d(TAG, result.getBody());
                // Reloading from the server refreshes the list instead of removing the row
                // locally.
                queryZones();
            }

            @Override
            public void onFailure(ResultObject result) {
                showToastShort("Failure");
            }
        }).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_REFRESH && resultCode == RESULT_OK) {
            queryZones();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alert, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                queryZones();
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.alert_add_new_zone:
                Intent newZone = new Intent(this, NewZoneActivity.class);
                // NewZoneActivity is opened for a result so that saving a zone can trigger
                // queryZones on return.
                newZone.putExtra(NewZoneActivity.EXTRA_VIEW_TYPE, NewZoneActivity.ADD);
                startActivityForResult(newZone, REQUEST_CODE_REFRESH);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        mAdapter.switchMode();
    }
}
