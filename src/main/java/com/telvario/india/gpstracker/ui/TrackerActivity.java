/*
 * Shows one device's live position on a map and polls the server every eight seconds while the
 * screen is active. The first fetch of the device's latest point and battery level places a marker
 * and zooms in. After that, two repeating runnables on the shared main handler keep going: one
 * refreshes the battery value used to draw the marker icon, and the other requests points newer
 * than the last known one. Those points are merged into a sorted history that is drawn as a red
 * polyline. The mStart flag keeps the loops from being scheduled twice, and stopTrack cancels them
 * by clearing the handler.
 */
package com.telvario.india.gpstracker.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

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
import com.telvario.india.gpstracker.business.GetLastPointBusiness;
import com.telvario.india.gpstracker.business.GetLastPowerBusiness;
import com.telvario.india.gpstracker.business.GetPointsBusiness;
import com.telvario.india.gpstracker.business.ICallback;
import com.telvario.india.gpstracker.business.ResultObject;
import com.telvario.india.gpstracker.model.GPSPoint;
import com.telvario.india.gpstracker.model.GPSPointComparatorAsc;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.GMapUtil;
import com.telvario.india.gpstracker.utils.HImageLoader;
import com.telvario.india.gpstracker.utils.NetworkUtils;
import com.telvario.india.gpstracker.utils.Utils;
import com.telvario.india.gpstracker.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * Description : GPS实时追踪
 *
 */
public class TrackerActivity extends TrackingActivityBase implements View.OnClickListener, OnMapReadyCallback {

    private static final String TAG = "TrackerActivity";

    /**
     * Full track history, kept sorted by GPSPointComparatorAsc; its last element becomes
     * mLastPoint and its order is the order of the polyline.
     */
    private List<GPSPoint> mAllPoints = new ArrayList<>();
    /**
     * Staging buffer for newly parsed points; it is merged into mAllPoints and cleared only once
     * it holds more than two points, so smaller batches build up across polls.
     */
    private List<GPSPoint> mPoints = new ArrayList<>();

    private Polyline mLine;
    private Marker mMarker;
    /**
     * True while the polling runnables are scheduled; it makes startTrack idempotent and lets
     * stopTrack know whether there is anything to cancel.
     */
    private boolean mStart;
    /**
     * Lazily resolved theme color; 0 means it has not been looked up yet.
     */
    private int mThemeColor;
    private SweetAlertDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeTitle(getString(R.string.activity_title_real_time_tracker));
        mLoadingDialog = ViewUtil.createDialog(this, SweetAlertDialog.PROGRESS_TYPE, "Загрузка…", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracking restarts each time the activity resumes, as onPause stops it; the mStart check
        // stops the loops from being posted twice.
        startTrack();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTrack();
    }

    private void stopTrack() {
        if (mStart) {
            mStart = false;
            // A null token removes every pending callback and message on the main handler, which
            // ends both eight-second loops because each loop keeps itself alive only by reposting.
            Utils.getMainHandler().removeCallbacksAndMessages(null);
        }
    }

    private void startTrack() {
        if (!NetworkUtils.isOnline(this)) {
            showToastShort(getString(R.string.validation_network_error));
            // Returning before mStart is set means the next onResume will try again.
            return;
        }
        if (!mStart) {
            mStart = true;
            if (mLastPoint == null) {
                // Only the first start fetches the last point; later restarts keep the existing
                // mLastPoint and marker.
                updateLastPoint();
            }
            updatePower();
            updatePoints();
        }
    }

    private void updatePoints() {
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The runnable reschedules itself before doing any work, so the next tick is
                // queued whatever the request returns.
                Utils.getMainHandler().postDelayed(this, INTERVAL);
                // Until updateLastPoint has delivered a point, ticks do nothing, because the query
                // window starts at that point's time.
                if (mLastPoint != null) {
                    long start = mLastPoint.getTime();
                    // Current time in seconds, so the window runs from the last known point up to
                    // now.
                    long end = System.currentTimeMillis() / 1000;
                    new GetPointsBusiness(mCurrentActivatedDevice.getSerialNumber(), start, end, new ICallback() {
                        @Override
                        public void onSuccess(ResultObject result) {
                            // Status 4 is treated as "no data", matching the log below.
                            if (result.getStatus() != 4) {
                                addGPSPoint((JSONArray) result.getObj());
                                if (mPoints.size() > 2) {
                                    // Once three or more new points are buffered they join the
                                    // history, and re-sorting puts the newest last. For example,
                                    // buffered times 105, 103 and 104 after history ending at 100
                                    // make 105 the new mLastPoint.
                                    mAllPoints.addAll(new ArrayList<>(mPoints));
                                    mPoints.clear();
                                    Collections.sort(mAllPoints, new GPSPointComparatorAsc());
                                    mLastPoint = mAllPoints.get(mAllPoints.size() - 1);
                                    fetchAddress();
                                    setInformation();
                                    LatLng position = new LatLng(mLastPoint.getLat(), mLastPoint.getLng());
                                    mHandlerGoogleMap.animateMoveCamera(position);
                                    // The marker is created in addDeviceMarker, or here when its
                                    // battery answer failed or was dropped by a pause; the icon is
                                    // rebuilt so it reflects the latest mPower.
                                    if (mMarker == null) {
                                        mMarker = mHandlerGoogleMap.addMarker(new MarkerOptions().position(position));
                                    }
                                    mMarker.setIcon(getMarkerBitmapDesc());
                                    mMarker.setPosition(position);
                                    // The polyline is created once and then has its whole point
                                    // list replaced, rather than appended to.
                                    if (mLine == null) {
                                        mLine = mHandlerGoogleMap.addPolyLine(new PolylineOptions()
                                                .color(Color.RED)
                                                .width(8)
                                                .addAll(getLatLng()));
                                    } else {
                                        mLine.setPoints(getLatLng());
                                    }
                                } else {
                                    Log.d(TAG, "point size = " + mPoints.size());
                                }
                            } else {
                                Log.d(TAG, "No data");
                            }
                        }

                        @Override
                        public void onFailure(ResultObject result) {
                            Log.d(TAG, "onFailure Message: " + result.getMessage());
                        }
                    }).execute();
                }
            }
        });
    }

    private List<LatLng> getLatLng() {
        // Converts the whole history in its sorted order; the list is sized up front to its final
        // length.
        List<LatLng> ret = new ArrayList<>(mAllPoints.size());
        for (GPSPoint point : mAllPoints) {
            ret.add(new LatLng(point.getLat(), point.getLng()));
        }
        return ret;
    }

    private void addGPSPoint(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            GPSPoint point = GPSPoint.parseFromJSONObject(array.optJSONObject(i));
            // Skips points that already sit in the staging buffer, judged by GPSPoint equality.
            if (!mPoints.contains(point)) {
                mPoints.add(point);
            }
        }
    }

    private void updatePower() {
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Same self-rescheduling pattern as updatePoints; a failed request is ignored and
                // the next tick tries again.
                Utils.getMainHandler().postDelayed(this, INTERVAL);
                new GetLastPowerBusiness(mCurrentActivatedDevice.getSerialNumber(), new ICallback() {
                    @Override
                    public void onSuccess(ResultObject result) {
                        if (result.getStatus() == 1) {
                            // Status 1 carries data; the battery value is read from the first
                            // array element and feeds getMarkerBitmapDesc.
                            mPower = ((JSONArray) result.getObj()).optJSONObject(0).optInt("PowerValue");
                        }
                    }

                    @Override
                    public void onFailure(ResultObject result) {

                    }
                }).execute();
            }
        });
    }

    private int getThemeColor() {
        if (mThemeColor == 0) {
            mThemeColor = ContextCompat.getColor(this, R.color.colorPrimary);
        }
        return mThemeColor;
    }

    private void updateLastPoint() {
        // One-shot fetch of the device's latest point that sets up the map before the polling loop
        // can do any work.
        new GetLastPointBusiness(mCurrentActivatedDevice.getSerialNumber(), new ICallback() {
            @Override
            public void onSuccess(ResultObject result) {
                if (result.getStatus() == 4) {
                    changeDialogType(SweetAlertDialog.SUCCESS_TYPE, result.getMessage());
                    // With no data the dialog shows the server message and all pending polling is
                    // cancelled.
                    Utils.getMainHandler().removeCallbacksAndMessages(null);
                } else {
                    mLastPoint = GPSPoint.parseFromJSONObject(((JSONArray) result.getObj()).optJSONObject(0));
                    fetchAddress();
                    // Address lookup and marker creation both need mLastPoint, so it is assigned
                    // first.
                    addDeviceMarker();
                }
            }

            @Override
            public void onFailure(ResultObject result) {
                if (result.getStatus() == 3) {
                    // Status 3 on failure clears the stored token instead of showing an error.
                    DataUtil.updateToken(null);
                } else {
                    changeDialogType(SweetAlertDialog.ERROR_TYPE, result.getMessage());
                }
            }
        }).execute();
    }

    private void changeDialogType(int dialogType, String content) {
        ViewUtil.changeDialogType(mLoadingDialog, dialogType, content, getThemeColor());
    }

    private void addDeviceMarker() {
        // Fetches the battery level before drawing, so the first marker icon already includes it.
        new GetLastPowerBusiness(mCurrentActivatedDevice.getSerialNumber(), new ICallback() {
            @Override
            public void onSuccess(ResultObject result) {
                // The loading dialog is dismissed on any successful response, even when the status
                // carries no battery data.
                mLoadingDialog.dismiss();
                if (result.getStatus() == 1) {
                    mPower = ((JSONArray) result.getObj()).optJSONObject(0).optInt("PowerValue");
                }
                setInformation();
                BitmapDescriptor descriptor = getMarkerBitmapDesc();
                LatLng p = new LatLng(mLastPoint.getLat(), mLastPoint.getLng());
                mMarker = mHandlerGoogleMap.addMarker(new MarkerOptions().icon(descriptor).position(p));
                // Only this first placement sets zoom 15; later updates in updatePoints only move
                // the camera.
                mHandlerGoogleMap.animateMoveCameraAndSetZoom(p, 15.0F);
            }

            @Override
            public void onFailure(ResultObject result) {
                changeDialogType(SweetAlertDialog.ERROR_TYPE, result.getMessage());
            }
        }).execute();
    }

    @NonNull
    private BitmapDescriptor getMarkerBitmapDesc() {
        // Combines the image cached under the device's serial number with the current battery
        // value into the marker icon.
        Bitmap b = HImageLoader.getInstance().getBitmap(mCurrentActivatedDevice.getSerialNumber());
        return BitmapDescriptorFactory.fromBitmap(GMapUtil.getHeadPortraitBitmap(this, mPower, b));
    }
}
