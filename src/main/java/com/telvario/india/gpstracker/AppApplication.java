/*
 * Sets up app-wide services: onCreate stores the instance in a static field and initializes
 * SharedPreferencesUtils with the application context, and every instance owns one DBHelper2.
 * getSession and getNewSession go through getInstance, so they work only after onCreate has run.
 * The two differ only in the flag they pass to DBHelper2.getSession. One OkHttpClient is created
 * when the class loads and is shared by every caller of getOkHttpClient.
 */
package com.telvario.india.gpstracker;

import android.app.Application;

import com.telvario.india.gpstracker.dao.DaoSession;
import com.telvario.india.gpstracker.utils.DBHelper2;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppApplication extends Application {
    private static final String TAG = "AppApplication";
    private static AppApplication INSTANCE;
    /**
     * When the system property gpstracker.server holds a base URL, every request goes to its
     * scheme, host and port instead, keeping its own path and query.
     */
    private static final OkHttpClient mClient = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    HttpUrl server = HttpUrl.parse(System.getProperty("gpstracker.server", ""));
                    if (server != null) {
                        request = request.newBuilder().url(request.url().newBuilder().scheme(server.scheme())
                                .host(server.host()).port(server.port()).build()).build();
                    }
                    return chain.proceed(request);
                }
            })
            .build();
    private DBHelper2 mDBHelper = new DBHelper2();

    public AppApplication() {
    }

    public static OkHttpClient getOkHttpClient() {
        return mClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else runs so that the static getters below can reach this instance.
        INSTANCE = this;
        SharedPreferencesUtils.initializeInstance(getApplicationContext());
    }

    public static AppApplication getInstance() {
        return INSTANCE;
    }

    public static DaoSession getSession() {
        return getInstance().mDBHelper.getSession(false);
    }

    public static DaoSession getNewSession() {
        return getInstance().mDBHelper.getSession(true);
    }
}
