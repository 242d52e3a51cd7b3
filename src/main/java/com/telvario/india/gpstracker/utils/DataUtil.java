/*
 * Keeps the signed-in user in a static cache and builds the authentication fields for requests
 * from it. On a cache miss, getUser loads the user row whose id SharedPreferencesUtils holds.
 * getRequestParamsMap and updateToken both read that cached object. updateToken logs in again with
 * the stored credentials and writes the new token onto the user. checkToken examines a response
 * array on the main thread and routes it to either the valid or the logged-out callback.
 */
package com.telvario.india.gpstracker.utils;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.interfaces.CheckTokenCallback;
import com.telvario.india.gpstracker.interfaces.OnTokenUpdateDone;
import com.telvario.india.gpstracker.model.GPSPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataUtil {
    private static final String TAG = DataUtil.class.getSimpleName();

    private static final String EMAIL_VALID_EXPRESSION = "^[_A-Za-z0-9-\\\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Process-wide cache of the signed-in user; setUser replaces it and getUser fills it on first
     * use.
     */
    private static User USER;

    public static boolean validEmail(String email) {
        return Pattern.matches(EMAIL_VALID_EXPRESSION, email);
    }

    public static void setUser(User user) {
        USER = user;
    }

    public static User getUser() {
        if (USER == null) {
            // Read through a new DAO session by the stored row id. If nothing is loaded the cache
            // stays null, so the next call tries again.
            USER = AppApplication.getNewSession().getUserDao()
                    .load(SharedPreferencesUtils.getInstance().getUserRowId());
        }

        return USER;
    }


    /**
     * Id
     * ClientType
     * TokenPass
     *
     * @return Map
     */
    public static Map<String, Object> getRequestParamsMap() {
        // A new map is built on every call, so callers can add their own keys. A null user throws
        // here.
        User user = getUser();
        Map<String, Object> hashMap = new HashMap<>(1);

        hashMap.put("Id", user.getUserId());
        hashMap.put("ClientType", user.getClientType());
        hashMap.put("TokenPass", user.getToken());

        return hashMap;
    }

    /**
     * 更新token值
     *
     * @param onTokenUpdateDone 更新完成回调
     */
    public static void updateToken(final OnTokenUpdateDone onTokenUpdateDone) {
        final User user = getUser();
        Map<String, Object> map = new HashMap<>(1);

        // Logs in again with the cached credentials; AccountType is sent as the string "1".
        map.put("User", user.getUserName());
        map.put("Password", user.getPassword());
        map.put("AccountType", "1");

        OkUtil.postEnqueue(Constant.API_LOGIN, map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "update token failure");
                // A network failure is tried again 2 seconds later, as a server error is.
                Utils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Recursing through updateToken calls getUser again. There is no retry
                        // count, so attempts repeat every 2 seconds until a response parses.
                        updateToken(onTokenUpdateDone);
                    }
                }, 2000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String info = response.body().string();
                Log.d(TAG, "update token response received");

                // A body that JSONUtil cannot turn into an object is handled the same way as a
                // server error.
                JSONObject jsonObject = JSONUtil.string2JSONObject(info);

                if (jsonObject == null) {
                    // 服务器错误情况
                    Utils.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateToken(onTokenUpdateDone);
                        }
                    }, 2000);
                } else {
                    // optString returns an empty string when TokenPass is missing, and that empty
                    // value is still stored and reported as success.
                    final String token = jsonObject.optString("TokenPass");

                    // Sets the token on the cached User instance, so later getRequestParamsMap
                    // calls send the new token.
                    user.setToken(token);

                    if (onTokenUpdateDone != null) {
                        onTokenUpdateDone.onUpdateTokenSuccess(token);
                    }
                }
            }
        });
    }

    /**
     * check token
     *
     * @param jsonArray json data
     */
    public static void checkToken(final JSONArray jsonArray, final CheckTokenCallback callback) {
        // Posted to the main handler so both callbacks run on the main thread, whichever thread
        // calls this. A null array is passed on as an empty one.
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (jsonArray == null) {
                    callback.onTokenValidation(new JSONArray());
                    return;
                }

                // Only the first element is checked, and an ErrorCode of "LogOut" there means the
                // token is invalid. A missing ErrorCode gives "", so that element counts as valid,
                // and an empty array is valid as well.
                if (jsonArray.length() > 0) {
                    JSONObject jsonObject = jsonArray.optJSONObject(0);
                    final String errorCode = jsonObject.optString("ErrorCode");

                    if (errorCode.equals("LogOut")) {
                        callback.onTokenInvalidation();
                    } else {
                        callback.onTokenValidation(jsonArray);
                    }
                } else {
                    callback.onTokenValidation(jsonArray);
                }
            }
        });
    }

    /**
     * Keeps the order and size of the input list; a null list throws.
     */
    public static List<LatLng> parseLatLngListFromGPSPoints(List<GPSPoint> gpsPointList) {
        List<LatLng> list = new ArrayList<>(gpsPointList.size());

        for (GPSPoint gpsPoint : gpsPointList) {
            list.add(parseLatLngFromGPSPoint(gpsPoint));
        }

        return list;
    }

    public static LatLng parseLatLngFromGPSPoint(GPSPoint point) {
        // Latitude and longitude are passed in that order.
        return new LatLng(point.getLat(), point.getLng());
    }


}
