/*
 * Holds one tracker position report and builds it from server JSON, one object or a whole array at
 * a time. Parsing uses the org.json opt getters, so missing numeric keys become 0, a missing Lat
 * or Lng becomes NaN, and a missing SerialNumber becomes an empty string. Equality and the text
 * form both rest on the time alone.
 */
package com.telvario.india.gpstracker.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPSPoint {

    private double mLat;
    private double mLng;
    /**
     * 1 means a GPS fix; getModeString shows every other value as LBS.
     */
    private int mMode;
    private int mPower;
    private int mSates;// 星数量
    private String mSerialNumber;
    /**
     * Read from GPSTime. toString multiplies it by 1000, so it is treated as seconds since the
     * epoch.
     */
    private long mTime;
    private int mSpeed;

    public int getSpeed() {
        return mSpeed;
    }

    public void setSpeed(int mSpeed) {
        this.mSpeed = mSpeed;
    }

    public  String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String mSerialNumber) {
        this.mSerialNumber = mSerialNumber;
    }

    public double getLat() {
        return mLat;
    }

    public void setLat(double mLat) {
        this.mLat = mLat;
    }

    public double getLng() {
        return mLng;
    }

    public void setLng(double mLng) {
        this.mLng = mLng;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long mTime) {
        this.mTime = mTime;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mMode) {
        this.mMode = mMode;
    }

    public int getPower() {
        return mPower;
    }

    public void setPower(int mPower) {
        this.mPower = mPower;
    }

    public int getSates() {
        return mSates;
    }

    public void setSates(int mSates) {
        this.mSates = mSates;
    }

    public String getModeString(){
        return mMode == 1 ? "GPS" : "LBS";
    }
    @Override
    public boolean equals(Object o) {
        // Two points with the same time are equal whatever their coordinates.
        return getTime() == ((GPSPoint) o).getTime();
    }

    @Override
    public String toString() {
        // The result is local time in the device's time zone, in yyyy/MM/dd HH:mm:ss form.
        return FormatDate.format(getTime()*1000);
    }

    public static GPSPoint parseFromJSONObject(JSONObject jsonObject){
        GPSPoint gpsPoint = new GPSPoint();
        gpsPoint.setLat(jsonObject.optDouble("Lat"));
        gpsPoint.setLng(jsonObject.optDouble("Lng"));
        gpsPoint.setMode(jsonObject.optInt("UpMode"));
        gpsPoint.setSates(jsonObject.optInt("Sates"));
        gpsPoint.setSerialNumber(jsonObject.optString("SerialNumber"));
        gpsPoint.setSpeed(jsonObject.optInt("Speed"));
        // Power is not set here and stays 0.
        gpsPoint.setTime(jsonObject.optLong("GPSTime"));
        return gpsPoint;
    }

    public static List<GPSPoint> parseFromJSONArray(JSONArray jsonArray) {
        List<GPSPoint> list;
        if (jsonArray.length() == 0) {
            // An empty array yields the shared immutable empty list, so callers cannot add to the
            // result in that case.
            list = Collections.emptyList();
        } else {
            // Otherwise the list is presized to the array length and keeps the array order.
            list = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(GPSPoint.parseFromJSONObject(jsonArray.optJSONObject(i)));
            }
        }

        return list;
    }

    private static class FormatDate {
        /**
         * One formatter is shared by all points, using the default locale at class load time.
         */
        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        static String format(long date){
            return DATE_FORMAT.format(new Date(date));
        }
    }
}
