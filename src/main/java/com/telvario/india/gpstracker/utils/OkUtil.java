package com.telvario.india.gpstracker.utils;

import com.telvario.india.gpstracker.AppApplication;

import org.json.JSONObject;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Asynchronous requests through the app's shared OkHttpClient.
 */
public class OkUtil {

    private OkUtil() {
    }

    /**
     * Posts the params as a JSON body; the callback runs on OkHttp's thread, not the main thread.
     */
    public static void postEnqueue(String url, Map<String, Object> params, Callback callback) {
        RequestBody body = RequestBody.create(Constant.JSON, new JSONObject(params).toString());
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        AppApplication.getOkHttpClient().newCall(request).enqueue(callback);
    }
}
