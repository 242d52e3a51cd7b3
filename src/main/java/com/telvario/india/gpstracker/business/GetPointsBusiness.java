/*
 * Fetches a device's history track points between a start time and an end time. An instance can be
 * built empty, filled through the setters and then executed; the getters let a caller read the
 * query back. success accepts a non-empty array whose first element is an object without
 * ErrorCode. Other shapes resolve to no data or token failure.
 */
package com.telvario.india.gpstracker.business;

import android.util.Log;

import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPointsBusiness extends Business {

    private static final String TAG = "GetPointsBusiness";

    private String mSerialNumber;

    /**
     * The times are sent as the longs given. Their unit and order are not checked here.
     */
    private long mStartTime;

    private long mEndTime;

    public GetPointsBusiness(String serialNumber, long start, long end, ICallback callback) {
        this.mSerialNumber = serialNumber;
        this.mStartTime = start;
        this.mEndTime = end;
        this.mCallback = callback;
    }

    /**
     * This form leaves the serial null, both times 0 and no callback. setCallback must be called
     * before execute, because every response path uses mCallback.
     */
    public GetPointsBusiness() {

    }

    public void setStartTime(long startTime) {
        this.mStartTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.mEndTime = endTime;
    }

    public void setSerialNumber(String serialNumber) {
        this.mSerialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    @Override
    protected String getUrl() {
        return "http://tracker-api.example/WebApi/GPSData/GetHistoryTrackPoiDataByTime";
    }

    @Override
    protected RequestBody getRequestBody() {
        User user = DataUtil.getUser();
        String[] keys = new String[]{"Id", "ClientType", "TokenPass", "SerialNumber", "StartTime", "EndTime"};
        Object[] values = new Object[]{user.getUserId(), user.getClientType(), user.getToken(), mSerialNumber, mStartTime, mEndTime};
        return RequestBody.create(Constant.JSON, JSONUtil.generateJSONString(keys, values));
    }

    @Override
    protected void success(ResultObject resultObject) {
        Log.d(TAG, resultObject.getBody());
        JSONArray jsonArray = JSONUtil.string2JSONArray(resultObject.getBody());
        if (jsonArray == null) {
            responseOnTokenInvalidation(resultObject);
        } else if (jsonArray.length() > 0) {

            JSONObject first = jsonArray.optJSONObject(0);
            // A first element that isn't a JSON object leaves first null and is treated as token
            // failure, not as data.
            if (first != null && !first.has("ErrorCode")) {
                responseOnSuccess(resultObject, jsonArray);
            } else {
                responseOnTokenInvalidation(resultObject);
            }
        } else {
            // An empty result is parsed again as an object. A null parse gives no data (status 4),
            // and an object with ErrorCode gives token failure.
            JSONObject obj = JSONUtil.string2JSONObject(resultObject.getBody());
            if (obj == null) {
                responseNoData(resultObject);
            } else if (obj.has("ErrorCode")) {
                responseOnTokenInvalidation(resultObject);
            }
        }
    }

    /**
     * Stores the array as obj and calls onSuccess, like Business.responseSuccess.
     */
    private void responseOnSuccess(ResultObject resultObject, JSONArray jsonArray) {
        resultObject.setObj(jsonArray);
        mCallback.onSuccess(resultObject);
    }
}
