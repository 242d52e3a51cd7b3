/*
 * Wraps one private preferences file as a process-wide singleton with typed getters and setters.
 * initializeInstance must run before getInstance, which otherwise returns null. Every write goes
 * through apply, so it lands in memory at once and on disk asynchronously, and getters return
 * fixed defaults for absent keys instead of null.
 */
package com.telvario.india.gpstracker.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvario.india.gpstracker.dao.User;

public class SharedPreferencesUtils {

    /**
     * Read through getUserRowId, which returns -1 when no row id is stored.
     */
    public final static String KEY_CURRENT_USER_ROW_ID = "row_id";
    public final static String KEY_EDIT_DEVICE_PROFILE = "edit_device_profile";
    public final static String KEY_LAST_USER_NAME = "last_user_name";
    public final static String KEY_LAST_PASSWORD = "last_password";
    public final static String KEY_CHECK_EMAIL_LAST_TIME = "check_email_last_time";

    private static SharedPreferencesUtils sInstance;
    private final SharedPreferences sSharedPreferences;

    private SharedPreferencesUtils(Context context) {
        sSharedPreferences = context.getSharedPreferences("preferences_users", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized and guarded by the null check, so later calls keep the instance built from the
     * first context.
     */
    public static synchronized void initializeInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SharedPreferencesUtils(context);
        }
    }

    public static SharedPreferencesUtils getInstance() {
        return sInstance;
    }

    public String getString(String name) {
        return sSharedPreferences.getString(name, "");
    }

    /**
     * Reads the user before clearing so the last user name survives; the password is not kept. A
     * null user from DataUtil throws here.
     */
    public void clear() {
        User user = DataUtil.getUser();
        sSharedPreferences.edit().clear().apply();
        putString(KEY_LAST_USER_NAME, user.getUserName());
    }

    public void putString(String key, String value) {
        sSharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * Lengths are checked before any edit, so a mismatch throws and writes nothing; otherwise all
     * pairs share one editor and a single apply.
     */
    public void putString(String[] keys, String[] values) {
        if (keys.length != values.length) {
            throw new IllegalArgumentException("arguments error");
        }
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        for (int i = 0; i < keys.length; i++) {
            editor.putString(keys[i], values[i]);
        }
        editor.apply();
    }

    /**
     * putLong unboxes the Long, so a null value throws NullPointerException.
     */
    public void putLong(String key, Long value) {
        sSharedPreferences.edit().putLong(key, value).apply();
    }

    public long getUserRowId() {
        return sSharedPreferences.getLong(KEY_CURRENT_USER_ROW_ID, -1);
    }

    /**
     * Returns 0 when the key is absent, unlike getUserRowId's -1, so a stored 0 and a missing key
     * look the same.
     */
    public long getLong(String key) {
        return sSharedPreferences.getLong(key, 0);
    }

    public int getInt(String key) {
        return sSharedPreferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        sSharedPreferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return sSharedPreferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        sSharedPreferences.edit().putBoolean(key, value).apply();
    }
}
