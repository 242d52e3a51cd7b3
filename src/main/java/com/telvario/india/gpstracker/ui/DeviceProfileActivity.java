/*
 * Shows one tracker device's profile: its name, serial number and picture from the launching
 * intent, then its last reported GPS point, battery level and a street address. onCreate binds the
 * views, reads the device, and sends two asynchronous POST requests that share one parameter map
 * keyed by the serial number. Each response body is parsed into a JSONArray and handed to
 * DataUtil.checkToken with a callback. The last-point reply fills the location views and then
 * starts FetchAddressIntentService, whose answer comes back through an AddressResultReceiver into
 * the address view. The track-now button passes the same device on to NavigatingActivity.
 */
package com.telvario.india.gpstracker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.interfaces.CheckTokenCallback;
import com.telvario.india.gpstracker.model.GPSPoint;
import com.telvario.india.gpstracker.reveiver.AddressResultReceiver;
import com.telvario.india.gpstracker.service.FetchAddressIntentService;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.HImageLoader;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.OkUtil;
import com.telvario.india.gpstracker.utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;

public class DeviceProfileActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceProfile";
    private GPSDevice mCurrentDevice;
    private TextView mDisplayName;
    private TextView mSerialNumber;
    private TextView mBattery;
    private TextView mSpeed;
    private TextView mDate;
    private TextView mLat;
    private TextView mLng;
    private TextView mSatellite;
    private TextView mMode;
    private TextView mAddress;
    private ImageView mHeadPortrait;
    /**
     * Created on the first address lookup and reused for every later one.
     */
    private AddressResultReceiver mReceiver;
    /**
     * Last battery percentage from the power request; it is only written when a non-empty reply
     * arrives.
     */
    private int mPower;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_profile);
        setupToolbar();
        // setupView must run before setupData, which writes into the views it finds; setupData in
        // turn sets mCurrentDevice, which the query below needs.
        setupView();
        setupData();
        Map<String, Object> query = DataUtil.getRequestParamsMap();
        query.put("ListSerialNumber", mCurrentDevice.getSerialNumber());
        // Both requests get the same map, so they ask about the same serial number.
        getDeviceLastPoint(query);
        getDevicePower(query);
    }

    private void getDevicePower(Map<String, Object> query) {
        OkUtil.postEnqueue("http://api.tracker-service.example/WebApi/GPSData/GetLastPowerDataBySns", query, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed power request is only logged, and the battery text is left unchanged.
                Log.d(TAG, "get power failure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An OkHttp body can be read only once, so the whole string is taken here and
                // parsed.
                String powerString = response.body().string();
                JSONArray jsonArray = JSONUtil.string2JSONArray(powerString);
                DataUtil.checkToken(jsonArray, new CheckTokenCallback() {
                    @Override
                    public void onTokenValidation(@NonNull final JSONArray result) {
                        if (result.length() > 0) {
                            // Only the first object is read; a PowerValue of 85 is shown as "85%"
                            // in the battery text.
                            mPower = result.optJSONObject(0).optInt("PowerValue");
                            // OkHttp runs this callback off the main thread, so the view update is
                            // posted to the main handler.
                            Utils.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    mBattery.setText(getString(R.string.track_info_battery, mPower+"%"));
                                }
                            });
                        }
                    }

                    @Override
                    public void onTokenInvalidation() {

                    }
                });
            }
        });
    }

    protected void fetchAddress(double lat, double lng) {
        // The receiver and its Handler are made once; later calls send the same receiver with new
        // coordinates.
        if (mReceiver == null) {
            mReceiver = new AddressResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // The service's reply carries the address text under the "address" key.
                    mAddress.setText(resultData.getString("address"));
                }
            };
        }
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        // The service gets the receiver, latitude and longitude as extras and answers through
        // onReceiveResult.
        startService(intent);
    }

    private void getDeviceLastPoint(Map<String, Object> query) {
        OkUtil.postEnqueue("http://api.tracker-service.example/WebApi/GPSData/GetLastTrackPoiDataBySns", query, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Utils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the main handler because the failure callback runs on an
                        // OkHttp thread.
                        showToastShort("Request time out");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                Log.d(TAG, responseData);
                JSONArray jsonArray = JSONUtil.string2JSONArray(responseData);
                DataUtil.checkToken(jsonArray, new CheckTokenCallback() {
                    @Override
                    public void onTokenValidation(@NonNull JSONArray result) {
                        if (result.length() > 0) {
                            // Only the first array entry is shown, and its coordinates feed the
                            // address lookup.
                            GPSPoint point = GPSPoint.parseFromJSONObject(result.optJSONObject(0));
                            setDeviceStatus(point);
                            fetchAddress(point.getLat(), point.getLng());
                        } else {
                            // An empty reply leaves the location views as they were and shows a
                            // short notice.
                            showToastShort("No Data");
                        }
                    }

                    @Override
                    public void onTokenInvalidation() {
                        // The stored token is cleared before the user is told the check failed.
                        DataUtil.updateToken(null);
                        showToastShort(getString(R.string.validation_token_failure));
                    }
                });
            }
        });
    }

    private void setupData() {
        // The launching intent must carry the device under "gps_device"; each following line
        // dereferences it.
        mCurrentDevice = (GPSDevice) getIntent().getSerializableExtra("gps_device");
        mDisplayName.setText(mCurrentDevice.getDisplayName());
        mSerialNumber.setText(mCurrentDevice.getSerialNumber());
        mDate = ((TextView)findViewById(R.id.tracker_device_time));
        // The picture is looked up by serial number, the same key the edit screen uses when it
        // replaces the cached bitmap.
        HImageLoader.getInstance().displayImageView(mCurrentDevice.getSerialNumber(), mHeadPortrait);
    }

    private void setDeviceStatus(GPSPoint point) {
        mLat.setText(getString(R.string.track_info_latitude, point.getLat()));
        mLng.setText(getString(R.string.track_info_longitude, point.getLng()));
        mSatellite.setText(getString(R.string.track_info_satellite, point.getSates()));
        mSpeed.setText(getString(R.string.track_info_speed, point.getSpeed()));
        mMode.setText(getString(R.string.track_info_mode, point.getModeString()));
        // K is the 0-11 hour and a the AM/PM marker, so a reading at 13:05 shows its time as
        // 1.05PM and one at 12:05 as 0.05PM.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy K.mma", Locale.getDefault());
        // getTime is scaled by 1000 before formatting, so a value of 1,700 becomes 1,700,000
        // milliseconds.
        mDate.setText(dateFormat.format(point.getTime() * 1000L));
    }

    private void setupView() {
        findViewById(R.id.track_now_btn).setOnClickListener(this);
        mDisplayName = ((TextView) findViewById(R.id.device_display_name));
        mSerialNumber = ((TextView) findViewById(R.id.device_serial_number));
        mBattery = ((TextView) findViewById(R.id.tracker_device_battery));
        mLat = ((TextView) findViewById(R.id.last_location_lat));
        mLng = ((TextView) findViewById(R.id.last_location_lng));
        mSpeed = ((TextView) findViewById(R.id.tracker_device_speed));
        mMode = ((TextView) findViewById(R.id.tracker_device_mode));
        mSatellite = ((TextView) findViewById(R.id.tracker_device_satellite));
        mAddress = ((TextView) findViewById(R.id.tracker_device_address));
        mHeadPortrait = ((ImageView) findViewById(R.id.head_portrait));
    }

    @Override
    public void onClick(View v) {
        // Only the track-now button is registered with this listener.
        switch (v.getId()) {
            case R.id.track_now_btn:
                startActivity(new Intent(this, NavigatingActivity.class)
                        .putExtra(Constant.EXTRA_ACTIVATED_DEVICE, mCurrentDevice));
                break;
        }
    }
}
