/*
 * Deletes a geofence by posting its full description (points, name, type, purview and id) to the
 * DelGeoFence URL. The fields are fixed at construction. getRequestBody reads them on the
 * background thread during Business.execute, and success routes the parsed reply to the callback.
 */
package com.telvario.india.gpstracker.business;

import android.util.Log;

import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;

import okhttp3.RequestBody;

import org.json.JSONObject;

public class DeleteZoneBusiness extends Business {

    private static final String TAG = "DeleteZone";

    private String points;
    private String name;
    private int type;
    private int purview;
    private int fenceId;

    public DeleteZoneBusiness(String points, String name, int type, int purview, int fenceId, ICallback callback) {
        this.points = points;
        this.name = name;
        this.type = type;
        this.purview = purview;
        this.fenceId = fenceId;
        this.mCallback = callback;
    }

    @Override
    protected String getUrl() {
        return "http://tracker-api.example/WebApi/GeoFence/DelGeoFence";
    }

    @Override
    protected RequestBody getRequestBody() {
        User user = DataUtil.getUser();
        String[] keys = new String[]{"Points", "Name", "Type", "Purview", "FenceId", "Id", "ClientType", "TokenPass"};
        // FenceId selects the zone. Keys and values line up by index, in the same layout
        // AddNewZoneBusiness uses for creation.
        Object[] values = new Object[]{points, name, type, purview, fenceId, user.getUserId(), user.getClientType(), user.getToken()};
        String json = JSONUtil.generateJSONString(keys, values);
        // the request body carries the token, so only the fence id is logged
        Log.d(TAG, "FenceId: " + fenceId);
        return RequestBody.create(Constant.JSON, json);
    }

    @Override
    protected void success(ResultObject resultObject) {
        JSONObject json = JSONUtil.string2JSONObject(resultObject.getBody());
        // The failure text here is "Unknown Error!" with status 2. An ErrorCode key of any value
        // maps to token invalidation. Otherwise the object goes to onSuccess through
        // responseSuccess.
        if (json == null) {
            resultObject.setMessage("Unknown Error!");
            resultObject.setStatus(2);
            mCallback.onFailure(resultObject);
        } else if (json.has("ErrorCode")) {
            responseOnTokenInvalidation(resultObject);
        } else {
            responseSuccess(json, resultObject);
        }
    }
}
