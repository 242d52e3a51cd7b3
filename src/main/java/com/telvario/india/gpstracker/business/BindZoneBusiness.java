/*
 * Binds an existing geofence to a device by serial number, with enter and leave alert flags and a
 * display name. Fields come from the constructor and may be changed through the setters before
 * execute. getRequestBody reads them only when the background request is built. A parsed reply
 * reaches the callback through responseSuccess.
 */
package com.telvario.india.gpstracker.business;

import android.util.Log;

import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;

import okhttp3.RequestBody;

import org.json.JSONObject;

public class BindZoneBusiness extends Business {

    private static final String TAG = "BindZoneBusiness";

    private int fenceId;
    private int zoneType;
    private int enter;
    private int leave;
    private String name;
    private String serialNumber;

    @Override
    protected String getUrl() {
        return "http://tracker-api.example/WebApi/GeoFence/Bind";
    }

    @Override
    protected RequestBody getRequestBody() {
        User user = DataUtil.getUser();
        String[] keys = new String[]{"BindFenceId", "ZoneType", "IsEnter", "IsLeave", "DisplayName", "SerialNumber", "Id", "ClientType", "TokenPass"};
        // Values pair with keys by index: fenceId goes out as BindFenceId, enter as IsEnter and
        // leave as IsLeave, together with the stored user's id, client type and token.
        Object[] values = new Object[]{fenceId, zoneType, enter, leave, name, serialNumber, user.getUserId(), user.getClientType(), user.getToken()};
        return RequestBody.create(Constant.JSON, JSONUtil.generateJSONString(keys, values));
    }

    @Override
    protected void success(ResultObject resultObject) {
        Log.d(TAG, resultObject.getBody());
        JSONObject json = JSONUtil.string2JSONObject(resultObject.getBody());
        // A null parse gives onFailure with status 2. Any ErrorCode key gives token invalidation.
        // Otherwise the parsed object becomes the result's obj.
        if (json == null) {
            resultObject.setStatus(2);
            resultObject.setMessage("Unknown Error");
            mCallback.onFailure(resultObject);
        } else if (json.has("ErrorCode")) {
            responseOnTokenInvalidation(resultObject);
        } else {
            responseSuccess(json, resultObject);
        }
    }

    public BindZoneBusiness(int fenceId, int zoneType, int enter, int leave, String name, String serialNumber, ICallback callback) {
        this.fenceId = fenceId;
        this.zoneType = zoneType;
        this.enter = enter;
        this.leave = leave;
        this.name = name;
        this.serialNumber = serialNumber;
        mCallback = callback;
    }

    /**
     * The setters only change fields. A change applies to any execute whose background task has
     * not yet built its request.
     */
    public void setFenceId(int fenceId) {
        this.fenceId = fenceId;
    }

    public void setZoneType(int zoneType) {
        this.zoneType = zoneType;
    }

    public void setEnter(int enter) {
        this.enter = enter;
    }

    public void setLeave(int leave) {
        this.leave = leave;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
