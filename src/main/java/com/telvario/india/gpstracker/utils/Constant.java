/*
 * Endpoint URLs for the tracker web API, each made by appending a path to SERVER. The file also
 * holds the JSON media type and one extra key. Because every endpoint is concatenated from SERVER
 * when the class is initialised, changing SERVER moves all of them.
 */
package com.telvario.india.gpstracker.utils;

import okhttp3.MediaType;

public class Constant {
    public static final String SERVER = "https://tracker-api.example/";
    public static final String API_LOGIN = SERVER + "WebApi/Account/Logon";
    public static final String API_GET_DEVICES = SERVER + "WebApi/Device/GetDevicesByAccount";
    public static final String API_LAST_POINT = SERVER + "WebApi/GPSData/GetLastTrackPoiDataBySns";
    public static final String API_GET_ALARMS = SERVER + "WebApi/GPSData/GetHistoryEventDataByTime";
    public static final String API_GET_POINTS = SERVER + "WebApi/GPSData/GetHistoryTrackPoiDataByTime";
    public static final String API_GET_GEO_FENCE_BY_ACCOUNT = SERVER + "WebApi/GeoFence/GetGeoFencesByAccountId";
    public static final String API_GET_GEO_FENCE_BY_DEVICES = SERVER + "WebApi/GeoFence/GetGeoFencesByDevice";
    public static final String API_BIND_ZONE = SERVER + "WebApi/GeoFence/Bind";
    public static final String API_UNBIND_ZONE = SERVER + "WebApi/GeoFence/UnBind";
    public static final String API_DELETE_ZONE = SERVER + "WebApi/GeoFence/DelGeoFence";
    public static final String API_ADD_NEW_ZONE = SERVER + "WebApi/GeoFence/PutGeoFence";
    public static final String API_GET_LAST_POWER = SERVER + "WebApi/GPSData/GetLastPowerDataBySns";

    /**
     * Media type for JSON request bodies with a UTF-8 charset. MediaType.parse returns null for a
     * string it cannot parse.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static final String EXTRA_ACTIVATED_DEVICE = "activated_device";

    /**
     * The private constructor means the class cannot be instantiated from outside; it is used only
     * through its static fields.
     */
    private Constant() {
    }
}
