/*
 * Base tracking screen that shows a device's last reported position on a Google Map with a sliding
 * info panel, and lets the user ask the device for a fresh fix by SMS. onCreate inflates the
 * layout, reads the device extra and loads the map asynchronously. The map buttons only show a
 * toast until onMapReady creates the HandlerGoogleMap. mLastPoint and mPower are only read here;
 * whoever sets them then calls setInformation and fetchAddress to refresh the panel and look up an
 * address. A location request goes through the SEND_SMS permission check, a phone number check, a
 * confirmation dialog, and an SMS whose sent result ReceiverMessageActivity reports.
 */
package com.telvario.india.gpstracker.base;

import android.Manifest;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.fragment.CheckDevicePhoneNumber;
import com.telvario.india.gpstracker.handler.map.HandlerGoogleMap;
import com.telvario.india.gpstracker.interfaces.IPermissionCallBack;
import com.telvario.india.gpstracker.interfaces.OnSendMessage;
import com.telvario.india.gpstracker.model.GPSPoint;
import com.telvario.india.gpstracker.reveiver.AddressResultReceiver;
import com.telvario.india.gpstracker.service.FetchAddressIntentService;
import com.telvario.india.gpstracker.ui.widget.RequestLocationView;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.PermissionUtil;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TrackingActivityBase extends ReceiverMessageActivity implements View.OnClickListener,
        OnMapReadyCallback {
    private static final String ARGUMENT_DEVICE = "device";

    protected static final int INTERVAL = 8000;

    private TextView mTime;
    private TextView mBattery;
    private TextView mLat;
    private TextView mLng;
    private TextView mSpeed;
    private TextView mMode;
    private TextView mSatellite;
    private TextView mAddress;

    private SlidingUpPanelLayout mSlidingUpPanel;
    /**
     * Set from the tag of the clicked request view just before handlerRequestLocation runs. The
     * SMS text depends on whether this value equals GPS.
     */
    protected String mRequestLocationType;

    protected GPSDevice mCurrentActivatedDevice;
    /**
     * Separate from the private mReceiver in ReceiverMessageActivity, which keeps handling SMS
     * results. This one receives address lookup results; it is created on the first fetch and
     * reused afterwards.
     */
    private AddressResultReceiver mReceiver;
    /**
     * Stays null until something assigns it. While it is null, setInformation, fetchAddress and
     * the current-location button do nothing.
     */
    protected GPSPoint mLastPoint;
    private View mMapView;

    /**
     * Battery level shown as the number followed by a percent sign, so 85 is displayed as 85%.
     */
    protected int mPower;
    /**
     * Null until onMapReady runs. onClick checks for this and shows a toast instead of touching
     * the map.
     */
    protected HandlerGoogleMap mHandlerGoogleMap;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigating);

        setupViews();
        // Later code uses this device without a null check, so the launching intent must supply
        // the activated_device extra.
        mCurrentActivatedDevice = (GPSDevice) getIntent().getSerializableExtra(Constant.EXTRA_ACTIVATED_DEVICE);


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The fragment's root view is kept so the full-screen toggle can change its top margin.
        mMapView = mapFragment.getView();
        // Returns at once; onMapReady is called later with the map.
        mapFragment.getMapAsync(this);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mHandlerGoogleMap = new HandlerGoogleMap(googleMap);
    }

    protected void fetchAddress() {
        // With no point there is nothing to look up, so the call does nothing.
        if (mLastPoint !=  null) {
            if (mReceiver == null) {
                // new Handler() binds to the calling thread's looper. When fetchAddress is called
                // on the main thread, results arrive there and the TextView can be updated
                // directly.
                mReceiver = new AddressResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        mAddress.setText(resultData.getString("address"));
                    }
                };
            }

            // The service gets the receiver and the coordinates under the extras receiver, lat and
            // lng, and must read them under these exact keys.
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("receiver", mReceiver);
            intent.putExtra("lat", mLastPoint.getLat());
            intent.putExtra("lng", mLastPoint.getLng());
            startService(intent);
        }
    }

    protected void changeTitle(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Relies on the toolbar's first child being a TextView, because setupToolbar hides the
        // built-in title. If there is no child, the title stays unchanged.
        TextView view = (TextView) toolbar.getChildAt(0);
        if (view != null) {
            view.setText(title);
        }
    }

    @Override
    public void onBackPressed() {
        // When the panel is expanded or anchored, the first back press only collapses it. Back
        // leaves the screen only when the panel is in any other state.
        if (mSlidingUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                mSlidingUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
            mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    private void setupViews() {
        setupToolbar();

        mSlidingUpPanel = (SlidingUpPanelLayout) findViewById(R.id.slide_layout);
        // Tapping the faded area over the map collapses the panel, the same as pressing back.
        mSlidingUpPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        mTime = (TextView) findViewById(R.id.tracker_device_time);
        mBattery = (TextView) findViewById(R.id.tracker_device_battery);
        mLat = (TextView) findViewById(R.id.last_location_lat);
        mLng = (TextView) findViewById(R.id.last_location_lng);
        mSpeed = (TextView) findViewById(R.id.tracker_device_speed);
        mMode = (TextView) findViewById(R.id.tracker_device_mode);
        mSatellite = (TextView) findViewById(R.id.tracker_device_satellite);
        mAddress = (TextView) findViewById(R.id.tracker_device_address);

        // All five map buttons share onClick, which picks the action by view id.
        findViewById(R.id.iv_current_location).setOnClickListener(this);
        findViewById(R.id.iv_map_screen_switch).setOnClickListener(this);
        findViewById(R.id.iv_map_type_switch).setOnClickListener(this);
        findViewById(R.id.iv_zoom_down).setOnClickListener(this);
        findViewById(R.id.iv_zoom_up).setOnClickListener(this);

        initRequestLocationView();
    }

    protected void initRequestLocationView() {
        // Each request card's first child must be a RequestLocationView. The two views differ only
        // in icon, text and request type.
        RequestLocationView locationView = (RequestLocationView) ((CardView) findViewById(R.id
                .request_satellite_location_container)).getChildAt(0);
        locationView.setRequestLocationViewIcon(R.mipmap.ic_request_location_satellite);
        locationView.setDescription(getString(R.string.request_location_satellite));

        RequestLocationView stationView = (RequestLocationView) ((CardView) findViewById(R.id
                .request_station_location_container)).getChildAt(0);
        stationView.setRequestLocationViewIcon(R.mipmap.ic_request_location_station);
        stationView.setDescription(getString(R.string.request_location_station));

        locationView.setRequestLocationType("GPS");
        stationView.setRequestLocationType("LBS");

        // One listener serves both views. It reads the clicked view's tag as the request type,
        // which handlerRequestLocation later compares with GPS.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRequestLocationType = (String) v.getTag();
                handlerRequestLocation();
            }
        };

        locationView.setRequestLocationViewClickListener(onClickListener);
        stationView.setRequestLocationViewClickListener(onClickListener);
    }

    private void handlerRequestLocation() {
        // Three branches. If permission is granted, the flow goes on to the phone number check and
        // confirmation. If a rationale should be shown, an explanation appears whose positive
        // button requests the permission. Otherwise the permission is requested directly.
        PermissionUtil.checkPermission(Manifest.permission.SEND_SMS, this,
                new IPermissionCallBack() {
                    @Override
                    public void onPermissionGranted() {
                        // If the device has no number, a dialog to enter one is shown instead, and
                        // no SMS is sent on this tap.
                        if (!devicePhoneNumberIsEmpty()) {
                            alertSendMessageDialog(TrackingActivityBase.this,
                                    new OnSendMessage() {
                                        @Override
                                        public void onConfirm() {
                                            showSendingDialog();

                                            String requestMessage;
                                            // Only an exact GPS value picks the first command. Any
                                            // other type, including LBS, sends the second one.
                                            if (mRequestLocationType.equals("GPS")) {
                                                requestMessage = "*getpos**GPRS*2";
                                            } else {
                                                requestMessage = "*getposl**GPRS*2";
                                            }
                                            // The country code and phone number are joined with no
                                            // separator, so code 91 and number 12345 become
                                            // 9112345.
                                            String destinationAddress = mCurrentActivatedDevice
                                                    .getCountryCode() + mCurrentActivatedDevice
                                                        .getPhoneNumber();
                                            // Sends a single-part SMS. Its sent PendingIntent
                                            // broadcasts ACTION_RECEIVER_MESSAGE, so the inherited
                                            // receiver switches the sending dialog to success or
                                            // failure. No delivery intent is passed, so only the
                                            // send outcome is tracked.
                                            SmsManager.getDefault().sendTextMessage
                                                    (destinationAddress,
                                                            null, requestMessage,
                                                            PendingIntent
                                                                    .getBroadcast
                                                                    (TrackingActivityBase
                                                            .this, 0,
                                                                            new Intent
                                                                                    (ACTION_RECEIVER_MESSAGE),
                                                                            0), null);
                                        }

                                        // Cancelling sends nothing and shows no sending dialog.
                                        @Override
                                        public void onCancel() {

                                        }
                                    }, R.style.NavigatingThemeDialog);

                        }
                    }

                    @Override
                    public void onShouldShowRequestPermissionRationale() {
                        showSendSMSRequestPermissionDialog(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestSendSMSPermission();
                            }
                        }, R.style.NavigatingThemeDialog);

                    }

                    @Override
                    public void onShouldNotShowRequestPermissionRationale() {
                        requestSendSMSPermission();
                    }
                });
    }

    private boolean devicePhoneNumberIsEmpty() {
        boolean result = false;

        // The number counts as missing when the phone number is empty, so a device with only a
        // country code is asked for its number too.
        if (TextUtils.isEmpty(mCurrentActivatedDevice.getPhoneNumber())) {
            Bundle args = new Bundle();
            args.putSerializable(ARGUMENT_DEVICE, mCurrentActivatedDevice);
            // When editing finishes, the callback swaps in the edited device and stores the JSON
            // that JSONUtil builds from its id under edit_device_profile.
            CheckDevicePhoneNumber dialog = CheckDevicePhoneNumber.getInstance(args,
                    new CheckDevicePhoneNumber
                            .OnUpdateDevicePhoneNumberDone() {
                        @Override
                        public void onUpdateDone(GPSDevice device) {
                            mCurrentActivatedDevice = device;
                            String currentDevicesJSON = JSONUtil.generateJSON
                                    (mCurrentActivatedDevice.getId
                                    ()).toString();
                            SharedPreferencesUtils.getInstance().putString
                                    ("edit_device_profile", currentDevicesJSON);

                        }
                    });
            dialog.show(getSupportFragmentManager(), "");

            // Returning true stops the caller, because the user is now entering the number.
            result = true;
        }


        return result;
    }

    protected void setInformation() {

        if (mLastPoint != null) {
            // Battery comes from mPower and every other field from mLastPoint, so both should be
            // current before this is called.
            mBattery.setText(getString(R.string.track_info_battery, mPower + "%"));
            mLat.setText(String.format("%s", mLastPoint.getLat()));
            mLng.setText(String.format("%s", mLastPoint.getLng()));
            mSatellite.setText(getString(R.string.track_info_satellite, mLastPoint.getSates()));
            mSpeed.setText(getString(R.string.track_info_speed, mLastPoint.getSpeed()));
            mMode.setText(getString(R.string.track_info_mode, mLastPoint.getModeString()));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy K.mma", Locale
                    .getDefault());
            // Multiplying by 1000L turns seconds into milliseconds. The pattern uses K for the
            // 0–11 hour and a for the AM/PM marker, so 13:05 prints as 1.05PM in the default time
            // zone.
            mTime.setText(simpleDateFormat.format(mLastPoint.getTime() * 1000L));
        }
    }

    /**
     * Flips the activated state and returns the new value. The button's activated flag is the only
     * record of the map type and of full-screen mode.
     */
    private boolean setViewActivated(View v) {
        v.setActivated(!v.isActivated());
        return v.isActivated();
    }

    private Animation mImageViewClickAnimation;

    @Override
    public void onClick(View v) {
        if (mHandlerGoogleMap == null) {
            showToastShort("google play service loading failure");
        } else {
            // Loaded on the first click and reused for every button after that.
            if (mImageViewClickAnimation == null) {
                mImageViewClickAnimation = AnimationUtils.loadAnimation(this,
                        R.anim.image_view_click);
            }
            v.startAnimation(mImageViewClickAnimation);

            switch (v.getId()) {
                case R.id.iv_current_location:
                    // Moves the camera to the last point and keeps the current zoom. With no
                    // point, nothing moves.
                    if (mLastPoint != null) {
                        mHandlerGoogleMap.animateMoveCameraAndSetZoom(DataUtil
                                .parseLatLngFromGPSPoint(mLastPoint), mHandlerGoogleMap.getZoomLevel());
                    }

                    break;
                case R.id.iv_map_type_switch:
                    // Activated means satellite, so the first tap switches from normal to
                    // satellite and the next tap switches back.
                    mHandlerGoogleMap.setMapType(setViewActivated(v) ? GoogleMap
                            .MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case R.id.iv_map_screen_switch:
                    ActionBar actionBar = getSupportActionBar();
                    // Copies the map view's current layout params, so width and height stay the
                    // same and only the top margin changes.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                            (mMapView.getLayoutParams());
                    boolean fullScreen = setViewActivated(v);

                    // Full screen hides the action bar and removes the map's margins. Leaving it
                    // shows the bar again and moves the map down by the bar's height.
                    if (fullScreen) {
                        if (actionBar != null) {
                            actionBar.hide();
                        }
                        if (mMapView != null) {
                            layoutParams.setMargins(0, 0, 0, 0);
                            mMapView.setLayoutParams(layoutParams);
                        }
                    } else {
                        if (actionBar != null) {
                            actionBar.show();
                        }
                        if (mMapView != null) {
                            layoutParams.setMargins(0, actionBar.getHeight(), 0, 0);
                            mMapView.setLayoutParams(layoutParams);
                        }
                    }

                    break;
                case R.id.iv_zoom_up:
                    mHandlerGoogleMap.zoomUp();
                    break;
                case R.id.iv_zoom_down:
                    mHandlerGoogleMap.zoomDown();
                    break;
            }
        }
    }
}
