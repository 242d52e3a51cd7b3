/*
 * Fetches the latest power data for a device serial number, sent under the key ListSerialNumber.
 * success expects a JSON array and sorts the reply into data, no data or token failure before
 * calling the callback.
 */
package com.telvario.india.gpstracker.business;

import android.util.Log;

import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;

import okhttp3.RequestBody;

import org.json.JSONArray;

public class GetLastPowerBusiness extends Business {

    private static final String TAG = "GetLastPowerBusiness";

    private String mSerialNumber;

    public GetLastPowerBusiness(String serialNumber, ICallback callback) {
        this.mSerialNumber = serialNumber;
        this.mCallback = callback;
    }

    @Override
    protected String getUrl() {
        return "http://tracker-api.example/WebApi/GPSData/GetLastPowerDataBySns";
    }

    @Override
    protected RequestBody getRequestBody() {
        User user = DataUtil.getUser();
        String[] keys = new String[]{"Id", "ClientType", "TokenPass", "ListSerialNumber"};
        Object[] values = new Object[]{user.getUserId(), user.getClientType(), user.getToken(), mSerialNumber};
        return RequestBody.create(Constant.JSON, JSONUtil.generateJSONString(keys, values));
    }

    @Override
    protected void success(ResultObject resultObject) {
        Log.d(TAG, resultObject.getBody());
        JSONArray jsonArray = JSONUtil.string2JSONArray(resultObject.getBody());
        // A body that doesn't parse as an array, such as a lone error object, is treated as token
        // invalidation rather than an unknown error.
        if (jsonArray == null) {
            responseOnTokenInvalidation(resultObject);
        } else if (jsonArray.length() > 0) {
            // Only the first element is inspected. If it carries ErrorCode, the whole reply counts
            // as token failure; otherwise the whole array is returned as obj.
            if (jsonArray.optJSONObject(0).has("ErrorCode")) {
                responseOnTokenInvalidation(resultObject);
            } else {
                resultObject.setObj(jsonArray);
                mCallback.onSuccess(resultObject);
            }
        } else {
            // An empty array [] ends in responseNoData: status 4, delivered through onSuccess.
            responseNoData(resultObject);
        }
    }
}
