package com.telvario.india.gpstracker;

import android.app.Application;

import com.telvario.india.gpstracker.dao.DaoSession;
import com.telvario.india.gpstracker.utils.DBHelper2;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;

import okhttp3.OkHttpClient;

/**
 * Holds the single app instance and one shared HTTP client; the static accessors work only after
 * onCreate has run.
 */
public class AppApplication extends Application {
    private static final String TAG = "AppApplication";
    private static AppApplication INSTANCE;
    private static final OkHttpClient mClient = new OkHttpClient();
    private DBHelper2 mDBHelper = new DBHelper2();

    public AppApplication() {
    }

    public static OkHttpClient getOkHttpClient() {
        return mClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything calls getInstance, getSession or getNewSession, which would
        // otherwise dereference null.
        INSTANCE = this;
        SharedPreferencesUtils.initializeInstance(getApplicationContext());
    }

    public static AppApplication getInstance() {
        return INSTANCE;
    }

    /**
     * Passes false to the helper, while getNewSession passes true.
     */
    public static DaoSession getSession() {
        return getInstance().mDBHelper.getSession(false);
    }

    public static DaoSession getNewSession() {
        return getInstance().mDBHelper.getSession(true);
    }
}
