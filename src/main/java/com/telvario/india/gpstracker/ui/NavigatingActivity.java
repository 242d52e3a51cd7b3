/*
 * Shows on a map a driving route from the phone's own position to the last reported position of
 * one tracked device, and keeps it current while the screen is visible. Two polling loops fetch
 * the device's last point and its battery level from the server every INTERVAL. Fused location
 * updates deliver the phone's position; each update places or moves both markers and asks
 * GMapDirection for a route, whose result redraws a single polyline. A progress dialog stays up
 * until the first route is drawn, and it turns into an error when permission, connection, data or
 * timeouts fail, which also stops polling. onStart starts this work and onStop stops it, gated by
 * the GPS and permission flags.
 */
package com.telvario.india.gpstracker.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.TrackingActivityBase;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.handler.map.HandlerGoogleMap;
import com.telvario.india.gpstracker.handler.map.util.GMapDirection;
import com.telvario.india.gpstracker.interfaces.CheckTokenCallback;
import com.telvario.india.gpstracker.interfaces.OnGetDirectionListener;
import com.telvario.india.gpstracker.interfaces.OnTokenUpdateDone;
import com.telvario.india.gpstracker.model.GPSPoint;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.GMapUtil;
import com.telvario.india.gpstracker.utils.HImageLoader;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.OkUtil;
import com.telvario.india.gpstracker.utils.Utils;
import com.telvario.india.gpstracker.utils.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * Receives callbacks from the map, the Google API client, fused location updates and the direction
 * lookup. The device, last point, power, map wrapper and INTERVAL are inherited rather than
 * declared here.
 */
public class NavigatingActivity extends TrackingActivityBase implements OnMapReadyCallback,
        View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnGetDirectionListener {

    private static final String TAG = "NavigatingActivity";

    /**
     * Request code for the location permission dialog, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS = 22;
    /**
     * Request code for the system location settings screen; onActivityResult treats any return
     * from it as the GPS prompt having been answered.
     */
    public static final int REQUEST_LOCATION_SETTING = 11;

    /**
     * True between startNavigating and stopNavigating, so stopping runs once and onStop skips when
     * already stopped.
     */
    private boolean mStartNavigating;
    /**
     * Set once the user has left the GPS prompt, by dismissing it or by returning from settings,
     * so onStart may start even with GPS off.
     */
    private boolean mCheckedGPSEnable;
    /**
     * Becomes true on the first non-empty last-point response and is never reset; until then
     * failed polls count toward mPrepareTimeOut.
     */
    private boolean mPrepare;
    /**
     * True until the first route returns; while set, each location update rebuilds the markers
     * instead of moving them.
     */
    private boolean mNeedInitialize = true;
    /**
     * Cleared when location permission is denied, which keeps onStart from starting again.
     */
    private boolean mLocationPermission = true;
    /**
     * Read once, in checkGPSEnable during onCreate.
     */
    private boolean mGPSEnable;

    private SweetAlertDialog mPrepareDialog;

    private Marker mDeviceMarker;
    private Marker mMyLocationMarker;
    private Polyline mJoinDeviceAndMyLocationLine;

    /**
     * One builder reused for every route request; each request sets from, to and mode again before
     * create.
     */
    private GMapDirection.Builder mBuilder = new GMapDirection.Builder();

    /**
     * Failed last-point polls before the first success; initLocation reports a timeout once this
     * reaches 5.
     */
    private int mPrepareTimeOut;
    /**
     * Watchdog ticks without a location update; reset to 0 each time updates are requested.
     */
    private int mGetMyLocationTimeOut;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    /**
     * The phone's latest position, used as the route origin and as one end of the fallback
     * straight line.
     */
    private LatLng mLastMyLocation;

    /**
     * Shared request body for both server polls; it holds the device serial and, after a token
     * refresh, the new token, so later polls of both loops send it.
     */
    private Map<String, Object> mRequestParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built but not connected here; startNavigating connects it and onConnected then requests
        // location updates.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // INTERVAL also paces both server polling loops.
        mLocationRequest.setInterval(INTERVAL);

        mRequestParams = DataUtil.getRequestParamsMap();

        // The intent must carry the device; its serial number identifies it in every request
        // through the shared params map.
        mCurrentActivatedDevice = (GPSDevice) getIntent().getSerializableExtra(Constant.EXTRA_ACTIVATED_DEVICE);
        mRequestParams.put("ListSerialNumber", mCurrentActivatedDevice.getSerialNumber());

        mPrepareDialog = ViewUtil.createDialog(this, SweetAlertDialog.PROGRESS_TYPE,
                "Loading...", false);
        mPrepareDialog.getProgressHelper().setBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

        // Cancelling the progress dialog stops polling and drops location updates.
        mPrepareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopNavigating();
                disconnectGoogleApiClient();
            }
        });

        // A tap outside the dialog does not cancel it and so does not end the setup.
        mPrepareDialog.setCanceledOnTouchOutside(false);

        // With GPS on, the dialog is shown and the onStart that follows onCreate starts
        // navigating; with GPS off, the prompt decides.
        checkGPSEnable();
    }

    private void checkGPSEnable() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, not network location.
        mGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!mGPSEnable) {
            new AlertDialog.Builder(this, R.style.AlertDialogOrange)
                    .setMessage("Пожалуйста включите настройки GPS.")
                    .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing the prompt starts navigating with GPS still off.
                            checkedGPSEnableHandler();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            checkedGPSEnableHandler();
                        }
                    })
                    .setPositiveButton("Настройки", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // This path waits for onActivityResult instead of starting right away.
                            startActivityForResult(callGPSSettingIntent, REQUEST_LOCATION_SETTING);
                        }
                    })
                    .show();
        } else {
            mPrepareDialog.show();
        }
    }

    /**
     * onStart already ran while both GPS flags were false and did nothing, so navigation is
     * started directly here.
     */
    private void checkedGPSEnableHandler() {
        mPrepareDialog.show();
        mCheckedGPSEnable = true;
        startNavigating();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from settings counts, whether or not GPS was switched on; only the flag is
        // set here, and onStart reads it.
        if (requestCode == REQUEST_LOCATION_SETTING) {
            mCheckedGPSEnable = true;
            mPrepareDialog.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each return to the foreground restarts the polling and location updates that onStop
        // ended, unless permission was denied.
        if (mLocationPermission && (mGPSEnable || mCheckedGPSEnable)) {
            startNavigating();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Polling and location updates stop while the activity is hidden.
        if (mStartNavigating) {
            stopNavigating();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Every marker and polyline is added through this wrapper.
        mHandlerGoogleMap = new HandlerGoogleMap(googleMap);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // SMS permission request
            case 11:
                // An empty result array, which Android returns when the request is interrupted, is
                // treated like a denial.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        sendRequestLocationCommand();
                    } else {
                        showToastShort("have no send sms permissions");
                    }
                } else {
                    showToastShort("have no send sms permissions");
                }
                break;
            case REQUEST_LOCATION_PERMISSIONS:
                if (grantResults.length > 0) {
                    // Only the first result, fine location, is checked; on a grant
                    // requestLocationUpdate runs again and this time finds the permission.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        requestLocationUpdate();
                    } else {
                        // Clearing the flag keeps onStart from restarting after the error is
                        // shown.
                        mLocationPermission = false;
                        changePrepareDialogToErrorWrap("request my location failure");
                    }
                } else {
                    mLocationPermission = false;
                    changePrepareDialogToErrorWrap("request my location failure");
                }
                break;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "onConnected");
        // Fused updates need a connected client, so they are requested from here and from a later
        // permission grant.
        requestLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended i = " + i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed");
        Log.d(TAG, "result = " + connectionResult.getErrorMessage());

        // The message replaces the progress dialog, and polling and updates stop.
        changePrepareDialogToErrorWrap("can't connect to google service");
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastMyLocation = new LatLng(location.getLatitude(), location.getLongitude());

        // The first fix builds the markers and route through initLocation. Later fixes only move
        // them. mNeedInitialize is cleared in onGetDirectionSuccess, not here, so fixes that
        // arrive before a route is returned call initLocation again. Any fix ends the first-fix
        // watchdog, which a restart posts again.
        Utils.getMainHandler().removeCallbacks(mMyLocationNotUpdate);
        if (mNeedInitialize) {
            initLocation();
        } else {
            refreshLocation();
        }

        // Both inherited calls run after every location update, whichever branch ran above.
        fetchAddress();
        setInformation();
    }

    private void refreshLocation() {
        // With no device point yet, nothing moves and no route is requested.
        if (mLastPoint == null)
            return;

        // A zero latitude or longitude is treated as no position: a point at lat 0, lng 77.2 is
        // skipped and both markers stay where they were.
        if (mLastPoint.getLat() == 0 || mLastPoint.getLng() == 0)
            return;

        LatLng deviceLocation = new LatLng(mLastPoint.getLat(), mLastPoint.getLng());
        // Reached only after a route came back, so initLocation has already created both markers.
        mDeviceMarker.setPosition(deviceLocation);

        // The icon is rebuilt on each update so it shows the latest mPower from the power poll.
        BitmapDescriptor deviceIcon = BitmapDescriptorFactory.fromBitmap(
                getDeviceStatusMarker());
        mDeviceMarker.setIcon(deviceIcon);

        mMyLocationMarker.setPosition(mLastMyLocation);

        // A new driving route is requested on every location update; the result arrives in
        // onGetDirectionSuccess.
        mBuilder.from(mLastMyLocation)
                .to(deviceLocation)
                .mode("driving")
                .create()
                .getDirection(this);
    }

    private void disconnectGoogleApiClient() {
        // Does nothing when not connected, so the stop paths may call it more than once.
        if (mGoogleApiClient.isConnected()) {
            Log.d(TAG, "mGoogleApiClient.disconnect()");
            // Updates are removed before disconnecting, because removal needs a connected client.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Started in requestLocationUpdate and removed by the first location update.
     */
    private final Runnable mMyLocationNotUpdate = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself first, so it keeps firing every 2 s until removed; onLocationChanged
            // removes it on a fix, and stopNavigating clears it via
            // removeCallbacksAndMessages(null).
            Utils.getMainHandler().postDelayed(this, 2 * 1000);
            mGetMyLocationTimeOut++;
            // Ticks land at 2, 4, 6 s and so on; the tenth, about 20 s without a location update,
            // turns the dialog into an error, and stopNavigating then clears the reposted
            // runnable.
            if (mGetMyLocationTimeOut >= 10) {
                changePrepareDialogToErrorWrap("get my location failure");
            }
        }
    };

    private void initLocation() {
        // mPrepare is false until a last point has arrived; then nothing is drawn and the next
        // location update tries again, unless too many polls have already failed.
        if (mPrepare) {
            if (mLastPoint == null) {
                changePrepareDialogToErrorWrap("No data");
            } else {
                // A fix before the first route came back made markers already; they are replaced.
                if (mDeviceMarker != null) {
                    mDeviceMarker.remove();
                    mMyLocationMarker.remove();
                }
                // The device marker goes at the last point with a portrait-and-power icon; the
                // phone marker uses a fixed resource icon.
                mDeviceMarker = mHandlerGoogleMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(getDeviceStatusMarker()))
                        .position(DataUtil.parseLatLngFromGPSPoint(mLastPoint)));

                BitmapDescriptor bmp = BitmapDescriptorFactory.fromResource(R.mipmap.ic_device_location);
                mMyLocationMarker = mHandlerGoogleMap.addMarker(new MarkerOptions()
                        .position(mLastMyLocation)
                        .icon(bmp));

                LatLng to = new LatLng(mLastPoint.getLat(), mLastPoint.getLng());
                // The route result goes to onGetDirectionSuccess, which dismisses the dialog and
                // ends initialization.
                mBuilder.from(mLastMyLocation)
                        .to(to)
                        .mode("driving")
                        .create()
                        .getDirection(this);
            }
        } else if (mPrepareTimeOut >= 5) {
            changePrepareDialogToErrorWrap("request time out");
        }
    }

    private void joinDeviceAndMyLocation(List<LatLng> latLngs) {
        // At most one route line is kept: the old one is removed before the new one is drawn.
        if (mJoinDeviceAndMyLocationLine == null) {
            joinPolyLine(latLngs);
        } else {
            mJoinDeviceAndMyLocationLine.remove();
            mJoinDeviceAndMyLocationLine = null;

            joinPolyLine(latLngs);
        }
    }

    private void joinPolyLine(List<LatLng> latLngs) {
        // The line is stored so the next route can remove it.
        mJoinDeviceAndMyLocationLine = mHandlerGoogleMap.addPolyLine(
                new PolylineOptions()
                        .addAll(latLngs)
                        .width(6f)
                        .color(Color.parseColor("#7F8082")));
    }

    private void changePrepareDialogToErrorWrap(String msg) {
        changeDialogToErrorAndStopTrack(msg, SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Reuses the progress dialog to show the message, then stops polling and location updates. The
     * disconnect here also covers a client connected while navigation was not marked as started,
     * because stopNavigating disconnects only when it was.
     */
    private void changeDialogToErrorAndStopTrack(String msg, int type) {
        ViewUtil.changeDialogType(mPrepareDialog, type, msg,
                ContextCompat.getColor(this, R.color.colorPrimary));
        stopNavigating();
        disconnectGoogleApiClient();
    }

    private void startNavigating() {
        Log.d(TAG, "start track");

        // onConnected follows and requests location updates.
        mGoogleApiClient.connect();

        updatePower();

        // The runnable reposts itself first and then polls, so the last point is fetched now and
        // every INTERVAL until stopNavigating clears the main handler.
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Utils.getMainHandler().postDelayed(this, INTERVAL);
                getDeviceLastPoint();
            }
        });

        mStartNavigating = true;
    }

    private void updatePower() {
        // The first run is on the background handler, but it reposts itself on the main handler,
        // so later runs queue there and are cleared by stopNavigating.
        Utils.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                Utils.getMainHandler().postDelayed(this, INTERVAL);
                getDevicePower();
            }
        });
    }

    private void getDevicePower() {
        OkUtil.postEnqueue("https://api.tracker-server.example/WebApi/GPSData/GetLastPowerDataBySns", mRequestParams, new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "get power failure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                JSONArray jsonArray = JSONUtil.string2JSONArray(body);
                DataUtil.checkToken(jsonArray, new CheckTokenCallback() {
                    @Override
                    public void onTokenValidation(@NonNull JSONArray jsonArray) {
                        // Only the first element's PowerValue is used, and optInt gives 0 when it
                        // is missing; an empty array keeps the previous power.
                        if (jsonArray.length() > 0) {
                            mPower = jsonArray.optJSONObject(0).optInt("PowerValue");
                        }
                    }

                    @Override
                    public void onTokenInvalidation() {

                    }
                });
            }
        });
    }

    private void getDeviceLastPoint() {
        OkUtil.postEnqueue("https://api.tracker-server.example/WebApi/GPSData/GetLastTrackPoiDataBySns", mRequestParams, new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are counted only before the first point arrives; initLocation turns
                // five of them into a timeout error.
                if (!mPrepare) {
                    mPrepareTimeOut++;
                }
                Log.d(TAG, "get last point failure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                Log.d(TAG, body);

                JSONArray jsonArray = JSONUtil.string2JSONArray(body);
                DataUtil.checkToken(jsonArray, new CheckTokenCallback() {
                    @Override
                    public void onTokenValidation(@NonNull JSONArray jsonArray) {
                        Log.d(TAG, "get last point success");
                        if (jsonArray.length() > 0) {
                            if (!mPrepare) {
                                mPrepare = true;
                            }

                            // Only the first element is used; later polls overwrite it, and the
                            // map follows on the next location update.
                            mLastPoint = GPSPoint.parseFromJSONObject(jsonArray.optJSONObject(0));
                        } else {
                            // An empty answer ends the session only if no point was ever received,
                            // shown with the success dialog type instead of the error type;
                            // otherwise the previous point stays in use.
                            if (mLastPoint == null) {
                                changeDialogToErrorAndStopTrack("No Data", SweetAlertDialog.SUCCESS_TYPE);
                            }
                        }
                    }

                    @Override
                    public void onTokenInvalidation() {
                        // The new token goes into the shared params map, so the next poll of
                        // either loop sends it; the failed poll itself is not repeated.
                        DataUtil.updateToken(new OnTokenUpdateDone() {
                            @Override
                            public void onUpdateTokenSuccess(String token) {
                                mRequestParams.put("TokenPass", token);
                            }
                        });
                    }
                });
            }
        });
    }

    private Bitmap getDeviceStatusMarker() {
        // The portrait is looked up by serial number and combined with mPower into the device
        // marker bitmap.
        Bitmap portrait = HImageLoader.getInstance().getBitmap(mCurrentActivatedDevice.getSerialNumber());
        return GMapUtil.getHeadPortraitBitmap(this, mPower, portrait);
    }

    private void stopNavigating() {
        // The guard makes repeated calls do nothing.
        if (mStartNavigating) {
            disconnectGoogleApiClient();
            mStartNavigating = false;
            Log.d(TAG, "stop Navigating");
            // Removes every pending runnable on the main handler, including both polling loops and
            // the location watchdog.
            Utils.getMainHandler().removeCallbacksAndMessages(null);
        }
    }

    private void sendRequestLocationCommand() {
        // Reached after the SMS permission is granted.
        showSendingDialog();
        // Any value of mRequestLocationType other than "GPS" sends the second command.
        String command = mRequestLocationType.equals("GPS") ? "*getpos**GPRS*2" : "*getposl**GPRS*2";
        // Country code and phone number are joined as stored, with nothing placed between them.
        String phoneNumber = mCurrentActivatedDevice.getCountryCode() + mCurrentActivatedDevice.getPhoneNumber();
        SmsManager smsManager = SmsManager.getDefault();
        // The sent-result broadcast uses ACTION_RECEIVER_MESSAGE; no delivery intent is passed.
        smsManager.sendTextMessage(phoneNumber, null, command, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_RECEIVER_MESSAGE), 0), null);
    }

    private void requestLocationUpdate() {
        // Asks only when neither fine nor coarse location is granted, since either one is enough
        // to continue; the answer comes back through onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSIONS);
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            // Starts the first-fix watchdog only after updates have actually been requested, its
            // count from zero.
            mGetMyLocationTimeOut = 0;
            Utils.getMainHandler().postDelayed(mMyLocationNotUpdate, 2 * 1000);
        }
    }

    @Override
    public void onGetDirectionSuccess(List<LatLng> latLngList) {
        if (mNeedInitialize) {
            checkPointsAndJoin(latLngList);
            // The first view centers on the device, not on the phone, at zoom level 12.
            mHandlerGoogleMap.animateMoveCameraAndSetZoom(
                    new LatLng(mLastPoint.getLat(), mLastPoint.getLng()),
                    12);
            mPrepareDialog.dismiss();
            // From here on, location updates move the markers instead of rebuilding them.
            mNeedInitialize = false;
        } else {
            checkPointsAndJoin(latLngList);
        }
    }

    private void checkPointsAndJoin(List<LatLng> latLngList) {
        // No route found: draw a straight line between the device and my location
        if (latLngList.size() == 0) {
            List<LatLng> backUpList = new ArrayList<>();
            // Device point first, then the phone's position.
            backUpList.add(new LatLng(mLastPoint.getLat(), mLastPoint.getLng()));
            backUpList.add(mLastMyLocation);
            joinDeviceAndMyLocation(backUpList);
        } else {
            joinDeviceAndMyLocation(latLngList);
        }
    }
}
