/*
 * Lists the geofences bound to one device serial number. success treats a missing, empty or
 * NullValue-flagged reply as no data, so a device with no zones reaches onSuccess with status 4.
 * Only other ErrorCode values count as token failure.
 */
package com.telvario.india.gpstracker.business;

import android.util.Log;

import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;

import okhttp3.RequestBody;

import org.json.JSONArray;

public class GetZonesByDeviceBusiness extends Business {

    private static final String TAG = "GetZonesByDevice";

    private String serialNumber;

    /**
     * Changes the serial for any execute whose background task has not yet built its request.
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public GetZonesByDeviceBusiness(String serialNumber, ICallback callback) {
        this.serialNumber = serialNumber;
        this.mCallback = callback;
    }

    @Override
    protected String getUrl() {
        return "http://tracker-api.example/WebApi/GeoFence/GetGeoFencesByDevice";
    }

    @Override
    protected RequestBody getRequestBody() {
        User user = DataUtil.getUser();
        String[] keys = new String[]{"SerialNumber", "Id", "ClientType", "TokenPass"};
        Object[] values = new Object[]{serialNumber, user.getUserId(), user.getClientType(), user.getToken()};
        return RequestBody.create(Constant.JSON, JSONUtil.generateJSONString(keys, values));
    }

    @Override
    protected void success(ResultObject resultObject) {
        Log.d(TAG, resultObject.getBody());
        JSONArray array = JSONUtil.string2JSONArray(resultObject.getBody());
        // A body that doesn't parse as an array gives no data here, whereas the point fetchers
        // treat it as token invalidation.
        if (array == null) {
            responseNoData(resultObject);
        } else if (array.length() == 0) {
            responseNoData(resultObject);
        } else if (array.optJSONObject(0).has("ErrorCode")) {
            String err = array.optJSONObject(0).optString("ErrorCode");
            // Example: [{"ErrorCode":"NullValue"}] yields status 4 via onSuccess, while any other
            // ErrorCode string yields status 3 via onFailure.
            if ("NullValue".equals(err)) {
                responseNoData(resultObject);
            } else {
                responseOnTokenInvalidation(resultObject);
            }
        } else {
            resultObject.setObj(array);
            mCallback.onSuccess(resultObject);
        }
    }
}
