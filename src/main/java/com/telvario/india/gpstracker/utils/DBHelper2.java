/*
 * Opens a writable SQLite database named "app-db" through greenDAO's DevOpenHelper on first use
 * and hands out DaoSessions on it. getSession(false) returns a session cached on this helper.
 * getSession(true) builds a fresh session on every call, so it does not share the cached session's
 * loaded objects.
 */
package com.telvario.india.gpstracker.utils;

import android.database.sqlite.SQLiteDatabase;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.dao.DaoMaster;
import com.telvario.india.gpstracker.dao.DaoSession;

public class DBHelper2 {
    private static final String TAG = DBHelper2.class.getSimpleName();
    private static final String DB_NAME = "app-db";
    private SQLiteDatabase mDB;
    private DaoSession mSession;

    public DaoSession getSession(boolean newSession) {
        DaoSession session;

        if (newSession) {
            session = getDaoMaster().newSession();
        } else {
            if (mSession == null) {
                mSession = getDaoMaster().newSession();
            }

            session = mSession;
        }

        return session;
    }

    private DaoMaster getDaoMaster() {
        // The database is opened once per helper instance. Each DaoMaster built here is a new
        // wrapper over that same database.
        if (mDB == null) {
            mDB = getDatabase();
        }

        return new DaoMaster(mDB);
    }

    private SQLiteDatabase getDatabase() {
        // Uses the application context, so the open helper does not hold on to an Activity.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(AppApplication.getInstance().getApplicationContext(), DB_NAME, null);
        return helper.getWritableDatabase();
    }
}
