/*
 * Creates a new geofence on the server from a points string and a name. Business.execute posts the
 * JSON from getRequestBody to the PutGeoFence URL on a background thread. It then calls success on
 * the main thread with the raw reply, which is parsed and routed to the callback.
 */
package com.telvario.india.gpstracker.business;

import android.util.Log;

import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;

import okhttp3.RequestBody;

import org.json.JSONObject;

public class AddNewZoneBusiness extends Business {

    private static final String TAG = "AddNewZoneBusiness";

    private String mPoints;
    private String mName;

    /**
     * The callback must be non-null, because success and the base-class responses call it without
     * a check.
     */
    public AddNewZoneBusiness(String points, String name, ICallback callback) {
        this.mPoints = points;
        this.mName = name;
        this.mCallback = callback;
    }

    @Override
    protected String getUrl() {
        return "http://tracker-api.example/WebApi/GeoFence/PutGeoFence";
    }

    @Override
    protected RequestBody getRequestBody() {
        User user = DataUtil.getUser();
        String[] keys = new String[]{"Points", "Name", "Type", "Purview", "FenceId", "Id", "ClientType", "TokenPass"};
        // Type and Purview are fixed at 1 and FenceId at 0 for a new zone. Each value pairs with
        // the key at the same index, so the two arrays must change together.
        Object[] values = new Object[]{mPoints, mName, 1, 1, 0, user.getUserId(), user.getClientType(), user.getToken()};
        return RequestBody.create(Constant.JSON, JSONUtil.generateJSONString(keys, values));
    }

    @Override
    protected void success(ResultObject resultObject) {
        Log.d(TAG, resultObject.getBody());
        JSONObject json = JSONUtil.string2JSONObject(resultObject.getBody());
        // A body that doesn't parse ends in onFailure with status 2. A body with an ErrorCode key
        // of any value is treated as token invalidation (status 3). Otherwise the object is stored
        // as obj.
        if (json == null) {
            resultObject.setMessage("Unknown Error");
            resultObject.setStatus(2);
            mCallback.onFailure(resultObject);
        } else if (json.has("ErrorCode")) {
            responseOnTokenInvalidation(resultObject);
        } else {
            resultObject.setObj(json);
            mCallback.onSuccess(resultObject);
        }
    }
}
