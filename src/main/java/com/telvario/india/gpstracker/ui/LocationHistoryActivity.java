/*
 * Shows a tracked device's recorded GPS route for a chosen day and time window on a Google Map,
 * and lets the user inspect individual points. The option panel collects a date and start and end
 * times. The search button turns these into epoch-second bounds on a GetPointsBusiness, which
 * pages results back through mCallback, gathering points in mTempHistoryData and querying again
 * from the newest timestamp until a page holds two or fewer points. Confirming playback copies the
 * points into mHistoryData in ascending order, then draws a head marker, a polyline and dot
 * markers and switches to the information panel, where clicking a marker shows that point's
 * address, date and time. mHandlerGoogleMap is only created in onMapReady, so playback and marker
 * clicks need the map to have loaded first.
 */
package com.telvario.india.gpstracker.ui;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.animation.CrossFadeListener;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.business.GetPointsBusiness;
import com.telvario.india.gpstracker.business.ICallback;
import com.telvario.india.gpstracker.business.ResultObject;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.handler.map.HandlerGoogleMap;
import com.telvario.india.gpstracker.interfaces.CheckTokenCallback;
import com.telvario.india.gpstracker.model.GPSPoint;
import com.telvario.india.gpstracker.model.GPSPointComparatorAsc;
import com.telvario.india.gpstracker.model.GPSPointComparatorDesc;
import com.telvario.india.gpstracker.reveiver.AddressResultReceiver;
import com.telvario.india.gpstracker.service.FetchAddressIntentService;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.GMapUtil;
import com.telvario.india.gpstracker.utils.HImageLoader;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.OkUtil;
import com.telvario.india.gpstracker.utils.ViewUtil;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;

public class LocationHistoryActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener {


    private static final String TAG = "LocationHistory";

    /**
     * Null until onMapReady runs; play and onMarkerClick dereference it.
     */
    private HandlerGoogleMap mHandlerGoogleMap;

    /**
     * Displays the hour of day (0 to 23) of the selected point; the touch listener set in
     * setupView keeps the user from dragging it.
     */
    private AppCompatSeekBar mSeekBar;

    private TextView startTimeIndicator;

    private TextView endTimeIndicator;

    private TextView dayIndicator;

    /**
     * 1 start time
     * 2 end time
     */
    private int mTimePickerTarget;

    /**
     * Holds the serial number, start and end time and callback for point queries. Paging in
     * mCallback overwrites its start time, so setParams has to restore it from the picked fields.
     */
    private final GetPointsBusiness mGetPointBusiness = new GetPointsBusiness();

    /**
     * Replaced by a new dialog on every search; the callbacks and viewHistoryData act on whichever
     * dialog is current.
     */
    private SweetAlertDialog mLoadingDialog;

    private String mSerialNumber;

    /**
     * The selected day. month is zero-based as in Calendar.MONTH, so setDayText adds 1 before
     * showing it.
     */
    int year;

    int month;

    int day;

    /**
     * Hours and minutes are kept in 24-hour form as the picker reports them; initDefault starts
     * them at 0:00 and 23:59.
     */
    int startHour;

    int endHour;

    int startMinute;

    int endMinute;

    private View mInformation;

    private View mOption;

    /**
     * Collects every page returned for the current search; copyHistoryData and the search button
     * empty it.
     */
    private List<GPSPoint> mTempHistoryData;

    /**
     * Points of the track being played, sorted by ascending time; the index of each point matches
     * its entry in mMarkers.
     */
    private List<GPSPoint> mHistoryData;

    /**
     * Entry 0 is the head marker for point 0, and each later entry is the dot marker for the point
     * at the same index, or null for a mode 1 point.
     */
    private List<Marker> mMarkers;

    /**
     * Makes sure the marker click listener is registered with the map only once, however many
     * times play runs.
     */
    private boolean mSetMarkerClickListener;

    private TextView mInfoAddress;

    private TextView mInfoDate;

    private TextView mInfoTime;

    /**
     * Created on the first address lookup and reused for later ones; each reply overwrites the
     * address text, so the last reply to arrive wins.
     */
    private AddressResultReceiver mReceiver;

    /**
     * Receives each page of points. A full page triggers another query that starts at that page's
     * newest time; a short page ends the search and leads either to the playback prompt or to a
     * no-data message.
     */
    private final ICallback mCallback = new ICallback() {

        @Override
        public void onSuccess(ResultObject result) {
            JSONArray array = (JSONArray) result.getObj();

            // A page with two or fewer points ends paging, and its points are not added. If more
            // than two points were gathered earlier, playback is offered. For example, a first
            // reply of 2 points leaves nothing gathered, so the no-history message is shown.
            if (array == null || array.length() <= 2) {
                if (mTempHistoryData != null && mTempHistoryData.size() > 2) {
                    viewHistoryData();
                } else {
                    changeDialogType(SweetAlertDialog.SUCCESS_TYPE, "Истории данных нет");
                }
                return;
            }

            if (mTempHistoryData == null) {
                mTempHistoryData = new ArrayList<>();
            }

            List<GPSPoint> points = GPSPoint.parseFromJSONArray(array);

            mTempHistoryData.addAll(points);

            // Sorting this page in descending order puts its newest point at index 0, and that
            // point's time becomes the start of the next query. For example, a page whose latest
            // point is at second 5000 leads to a query starting at 5000, with the end time
            // unchanged.
            Collections.sort(points, new GPSPointComparatorDesc());
            // 如果这里还是大于两条的话，继续取一次，将开始时间加一次往后推，setStartTime当前的结束时间。
            mGetPointBusiness.setStartTime(points.get(0).getTime());
            mGetPointBusiness.execute();
        }

        @Override
        public void onFailure(ResultObject result) {
            // A status of 3 also clears the stored token before the failure toast is shown.
            if (result.getStatus() == 3) {
                DataUtil.updateToken(null);
            }

            mLoadingDialog.dismiss();
            showToastShort(getString(R.string.validation_token_failure));
        }
    };

    /**
     * Last power value from getDevicePower, drawn into the head marker. It keeps its earlier value
     * (0 at first) if the request fails or has not answered by the time play runs.
     */
    private int mPower;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_history);
        setupToolbar();
        // Must run before initDefault, which reads mInformation and dayIndicator through the views
        // found here.
        setupView();
        initDefault();

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called asynchronously once the map is available.
        mapFragment.getMapAsync(this);
    }

    /**
     * Starts FetchAddressIntentService with the coordinates and a result receiver. The Handler is
     * created here on the main thread, so onReceiveResult can update mInfoAddress directly.
     */
    protected void fetchAddress(double lat, double lng) {
        if (mReceiver == null) {
            mReceiver = new AddressResultReceiver(new Handler()) {

                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    mInfoAddress.setText(resultData.getString("address"));
                }
            };
        }

        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        startService(intent);
    }

    private void initDefault() {
        // The launching intent must carry the device; without it getSerialNumber throws.
        GPSDevice device = (GPSDevice) getIntent().getSerializableExtra(Constant.EXTRA_ACTIVATED_DEVICE);

        mSerialNumber = device.getSerialNumber();

        mGetPointBusiness.setSerialNumber(mSerialNumber);
        mGetPointBusiness.setCallback(mCallback);

        TextView displayNameView = (TextView) mInformation.findViewById(R.id.i_location_history_device_name);
        displayNameView.setText(device.getDisplayName());

        // The default search covers the whole of the current day, from 0:00 to 23:59 with seconds
        // set in setParams.
        Calendar time = Calendar.getInstance();
        day = time.get(Calendar.DAY_OF_MONTH);
        month = time.get(Calendar.MONTH);
        year = time.get(Calendar.YEAR);

        startHour = 0;
        startMinute = 0;
        endHour = 23;
        endMinute = 59;

        setDayText(year, month, day);
    }

    private void setupView() {
        mInformation = findViewById(R.id.location_history_information);
        mInformation.setVisibility(View.GONE);
        mInformation.findViewById(R.id.back_to_option).setOnClickListener(this);

        // Returning true consumes every touch, so the seek bar only displays progress set by
        // fillInformation.
        mInformation.findViewById(R.id.i_location_history_time_seek_bar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mInfoAddress = (TextView) mInformation.findViewById(R.id.i_location_history_address);
        mInfoDate = (TextView) mInformation.findViewById(R.id.i_location_history_date);
        mInfoTime = (TextView) mInformation.findViewById(R.id.i_location_history_time);

        mSeekBar = (AppCompatSeekBar) mInformation.findViewById(R.id.i_location_history_time_seek_bar);

        mOption = findViewById(R.id.location_history_option);
        mOption.findViewById(R.id.go_to_information).setOnClickListener(this);

        dayIndicator = (TextView) findViewById(R.id.location_history_day_indicator);
        startTimeIndicator = (TextView) findViewById(R.id.location_history_start_time_indicator);
        endTimeIndicator = (TextView) findViewById(R.id.location_history_end_time_indicator);

        dayIndicator.setOnClickListener(this);
        startTimeIndicator.setOnClickListener(this);
        endTimeIndicator.setOnClickListener(this);
        findViewById(R.id.location_history_search_btn).setOnClickListener(this);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        setDayText(year, monthOfYear, dayOfMonth);

        this.year = year;
        month = monthOfYear;
        day = dayOfMonth;
    }

    private void setDayText(int year, int monthOfYear, int dayOfMonth) {
        // Pads day and month to two digits. For example, day 5 with month index 2 becomes 05/03/
        // followed by the year.
        dayIndicator.setText(String.format("%s/%s/%s", dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth,
                monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : monthOfYear + 1, year));
    }

    private int getHour(int hour) {
        // Hours below 12 are returned unchanged, and the others are shifted by (hour + 12) % 24.
        // For example, 15 gives 27 % 24 = 3, and 12 gives 0.
        return hour < 12 ? hour % 12 : (hour + 12) % 24;
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        int hour = getHour(hourOfDay);
        // The AM/PM suffix comes from the picker's own time, not from the converted hour.
        String time = String.format("%s:%s %s", hour, minute < 10 ? "0" + minute : minute,
                view.getTime().isAM() ? "AM" : "PM");
        // mTimePickerTarget is set by the indicator that opened the picker; any value other than 1
        // updates the end time.
        if (mTimePickerTarget == 1) {
            startHour = hourOfDay;
            startMinute = minute;
            startTimeIndicator.setText(time);
        } else {
            endHour = hourOfDay;
            endMinute = minute;
            endTimeIndicator.setText(time);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_to_option:
                showOption();
                break;
            case R.id.go_to_information:
                showInformation();
                break;
            case R.id.location_history_day_indicator:
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, year, month, day);
                datePickerDialog.show(getFragmentManager(), "datePickerDialog");
                break;
            case R.id.location_history_start_time_indicator:
                mTimePickerTarget = 1;
                showTimePicker();
                break;
            case R.id.location_history_end_time_indicator:
                mTimePickerTarget = 2;
                showTimePicker();
                break;
            case R.id.location_history_search_btn:
                setParams();
                // setParams has just written both bounds, so this compares the picked start and
                // end in epoch seconds.
                if (mGetPointBusiness.getStartTime() > mGetPointBusiness.getEndTime()) {
                    showToastShort("Конец времени не должен быть раньше начала.");
                    return;
                }
                showLoadingDialog();
                // Points of a search whose playback was cancelled are dropped, not played with
                // this one's.
                if (mTempHistoryData != null) {
                    mTempHistoryData.clear();
                }

                // The power request runs in parallel with the point query, and nothing orders the
                // two replies.
                getDevicePower();

                mGetPointBusiness.execute();
                break;
        }

    }

    private void getDevicePower() {
        Map<String, Object> params = DataUtil.getRequestParamsMap();
        params.put("ListSerialNumber", mSerialNumber);
        // Sends the serial number as ListSerialNumber. OkHttp calls back on a background thread,
        // so mPower is written off the main thread.
        OkUtil.postEnqueue("https://v5.gps-service.example/WebApi/GPSData/GetLastPowerDataBySns", params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "get power failure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();

                JSONArray array = JSONUtil.string2JSONArray(body);
                // The data callback only runs if the token check passes; nothing is done when the
                // token is invalid.
                DataUtil.checkToken(array, new CheckTokenCallback() {
                    @Override
                    public void onTokenValidation(@NonNull JSONArray data) {
                        if (data.length() > 0) {
                            // Only the first entry of the reply is read.
                            mPower = data.optJSONObject(0).optInt("PowerValue");
                        }
                    }

                    @Override
                    public void onTokenInvalidation() {

                    }
                });
            }
        });
    }

    private void showInformation() {
        // Fades the option panel out over 500 ms, and only when the fade ends shows the
        // information panel at full opacity and removes the option panel.
        mOption.animate().alpha(0.0f).setDuration(500).setListener(new CrossFadeListener() {

            @Override
            public void onAnimationEnd(Animator animation) {
                mInformation.setAlpha(1.0f);
                mInformation.setVisibility(View.VISIBLE);
                mOption.setVisibility(View.GONE);
            }
        }).start();
    }

    private void showOption() {
        // The reverse of showInformation; it also shows the go-to-information button so the user
        // can return to the last track.
        mInformation.animate().alpha(0.0f).setListener(new CrossFadeListener() {

            @Override
            public void onAnimationEnd(Animator animation) {
                mInformation.setVisibility(View.GONE);
                mOption.setAlpha(1.0f);
                mOption.setVisibility(View.VISIBLE);
                mOption.findViewById(R.id.go_to_information).setVisibility(View.VISIBLE);
            }
        }).setDuration(500).start();
    }

    private void showLoadingDialog() {
        mLoadingDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        // Any dismissal restores both query bounds from the picked fields, undoing the start time
        // that paging moved forward.
        mLoadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setParams();
            }
        });
        mLoadingDialog.setTitleText("Загрузка…").show();
    }

    private void showTimePicker() {
        // Opens at 0:00 in 12-hour mode, whichever time was picked before.
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this, 0, 0, false);
        timePickerDialog.show(getFragmentManager(), "timePickerDialog");
    }

    private void setParams() {
        Calendar calendar = Calendar.getInstance();
        // set() leaves the current milliseconds in place, and dividing by 1000 drops them. For
        // example, start 0:00 and end 23:59 span midnight to 23:59:59 local time.
        calendar.set(year, month, day, startHour, startMinute, 0);
        // 开始时间
        long time = calendar.getTimeInMillis() / 1000L;
        mGetPointBusiness.setStartTime(time);

        calendar.set(year, month, day, endHour, endMinute, 59);
        // 结束时间
        time = calendar.getTimeInMillis() / 1000L;
        mGetPointBusiness.setEndTime(time);
    }

    private void changeDialogType(int type, String title) {
        // Restyles the existing loading dialog in place rather than opening a new one.
        ViewUtil.changeDialogType(mLoadingDialog, type, title, getResources().getColor(R.color.orange));
    }

    /**
     * Expects more than two points in mTempHistoryData and a ready map. Its entry from mCallback
     * guarantees the points.
     */
    private void play() {
        if (mMarkers == null) {
            // 一个开始点，期间有无数个结束点，但是都采用一个小圆点
            mMarkers = new ArrayList<>(1);
        } else {
            // Clears the previous track's markers and line from the map before drawing the new
            // one.
            mHandlerGoogleMap.clear();
            mMarkers.clear();
        }

        // Has to run before fillInformation(0), which reads mHistoryData.
        copyHistoryData();
        fillInformation(0);
        showInformation();

        // 完成当前定位marker
        Bitmap headBitmap = HImageLoader.getInstance().getBitmap(mSerialNumber);
        // The head marker combines the device's cached image with the last known power value.
        Bitmap bitmap = GMapUtil.getHeadPortraitBitmap(this, mPower, headBitmap);
        mMarkers.add(mHandlerGoogleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .position(DataUtil.parseLatLngFromGPSPoint(mHistoryData.get(0))), mSerialNumber));

        // Centres on the earliest point of the track at zoom 15.
        mHandlerGoogleMap.animateMoveCameraAndSetZoom(DataUtil.parseLatLngFromGPSPoint(mHistoryData.get(0)), 15);

        // 添加线
        List<LatLng> points = DataUtil.parseLatLngListFromGPSPoints(mHistoryData);
        mHandlerGoogleMap.addPolyLine(new PolylineOptions().width(8).color(Color.parseColor("#838486"))
                .addAll(points));

        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.mipmap.ic_dot_marker);
        // 第一点不要显示，需要标记的定位点，用户点击可以看到当前状态。mode 为 1 的点不显示
        for (int i = 1; i < mHistoryData.size(); i++) {
            // Skipped points get no marker; a null keeps each marker's position in mMarkers equal
            // to its point's index in mHistoryData, which onMarkerClick relies on.
            if (mHistoryData.get(i).getMode() == 1) {
                mMarkers.add(null);
                continue;
            }

            mMarkers.add(mHandlerGoogleMap.addMarker(new MarkerOptions()
                    .position(points.get(i)).icon(icon)));
        }

        if (!mSetMarkerClickListener) {
            mSetMarkerClickListener = true;
            mHandlerGoogleMap.setOnMarkerClickListener(this);
        }
    }

    /**
     * Compares the selected search date, not a point's own date, with the current day.
     */
    private boolean isToday() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        return day == this.day && month == this.month && year == this.year;
    }

    /**
     * Fills the information panel for mHistoryData[index]. The address arrives later through
     * mReceiver, while the date, time and seek bar are set right away.
     */
    private void fillInformation(int index) {
        GPSPoint point = mHistoryData.get(index);

        // 寻找地址
        fetchAddress(point.getLat(), point.getLng());

        // Point times are in epoch seconds, so they are multiplied by 1000 to get the milliseconds
        // Date expects.
        long time = point.getTime() * 1000;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));

        SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
        // 设置日期
        String date;
        if (isToday()) {
            date = "Today:";
        } else {
            formatter.applyPattern("dd/MM/yyyy:");
            date = formatter.format(calendar.getTime());
        }
        mInfoDate.setText(date);

        // K gives hours 0 to 11; for example, 13:05 is shown as 1:05 PM.
        formatter.applyPattern("K:mm a");
        mInfoTime.setText(formatter.format(calendar.getTime()));

        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        mSeekBar.setProgress(hour);
    }

    /**
     * 复制临时数据并按时间升序排列点
     */
    private void copyHistoryData() {
        // Moves the gathered points into mHistoryData and empties mTempHistoryData, so the next
        // search starts with no points.
        if (mHistoryData == null) {
            mHistoryData = new ArrayList<>(mTempHistoryData);
            mTempHistoryData.clear();
        } else {
            mHistoryData.clear();
            mHistoryData.addAll(new ArrayList<>(mTempHistoryData));
            mTempHistoryData.clear();
        }

        Collections.sort(mHistoryData, new GPSPointComparatorAsc());
    }

    /**
     * Turns the loading dialog into a success prompt with play and cancel buttons. Confirming
     * dismisses the dialog first, which resets the query bounds, and then plays.
     */
    private void viewHistoryData() {
        changeDialogType(SweetAlertDialog.SUCCESS_TYPE, "Просмотр истории данных");
        mLoadingDialog.setConfirmText("Воспроизведение")
                .setCancelText("Отмена")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        mLoadingDialog.dismiss();
                        play();
                    }
                });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Until this runs, play and onMarkerClick would fail on a null handler.
        mHandlerGoogleMap = new HandlerGoogleMap(googleMap);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Because mMarkers lines up with mHistoryData, the marker's index is also its point's
        // index. Markers not in the list give -1, and returning false leaves the map's default
        // handling in place.
        int index = mMarkers.indexOf(marker);
        boolean result = false;
        if (index != -1) {
            fillInformation(index);

            mHandlerGoogleMap.animateMoveCamera(marker.getPosition());
            result = true;
        }

        return result;
    }
}
