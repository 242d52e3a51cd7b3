/*
 * Describes a geofence zone: a centre, a point on its edge, a type, enter and leave alert flags
 * and a purview value. It can be passed between Android components as a Parcelable. The radius in
 * metres is derived from the two points on first use and cached, and getDistance uses it to report
 * how far a location lies outside the zone. Zones are equal when their ids match.
 */
package com.telvario.india.gpstracker.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.telvario.india.gpstracker.utils.GMapUtil;

public class ZoneItem implements Parcelable {
    /**
     * Rebuilds zones through the Parcel constructor, which must read fields in the same order
     * writeToParcel writes them.
     */
    public static final Creator<ZoneItem> CREATOR = new Creator<ZoneItem>() {
        @Override
        public ZoneItem createFromParcel(Parcel source) {
            return new ZoneItem(source);
        }

        @Override
        public ZoneItem[] newArray(int size) {
            return new ZoneItem[size];
        }
    };
    public static final int ONE_TIME = 2;
    public static final int TYPE_DANGER = 3;
    public static final int TYPE_SAFE = 1;
    private int enter;
    private int leave;
    private int id;
    private String name;
    /**
     * -0.0 marks the radius as not yet computed. Since 0.0 == -0.0 in Java, a computed radius of
     * exactly 0 is recomputed on every call.
     */
    private double mRadiusMeters = -0.0d;
    private LatLng mCenter;
    /**
     * A point on the zone's edge, not a length; the radius in metres comes from it and mCenter.
     */
    private LatLng mRadius;
    private int type;
    private int purview;

    public ZoneItem() {
    }

    /**
     * mRadiusMeters is not in the parcel, so a rebuilt zone recomputes it on first use.
     */
    public ZoneItem(Parcel source) {
        id = source.readInt();
        name = source.readString();
        leave = source.readInt();
        enter = source.readInt();
        type = source.readInt();
        purview = source.readInt();
        mCenter = source.readParcelable(LatLng.class.getClassLoader());
        mRadius = source.readParcelable(LatLng.class.getClassLoader());
    }

    /**
     * @param currentLocation 当前location
     * @return 距离中心的距离，如果currentLocation为null，则返回0m, 否则返回格式为10m的文本
     */
    public String getDistance(LatLng currentLocation) {
        if (currentLocation == null) {
            return "0m";
        }

        float[] distance = new float[1];
        // Gets the straight-line distance in metres to the centre, so mCenter must be set.
        Location.distanceBetween(currentLocation.latitude, currentLocation.longitude,
                mCenter.latitude, mCenter.longitude, distance);

        // Both values are truncated before subtracting: 1250.7 m to the centre and a 300.4 m
        // radius give 1250 - 300, shown as "950m". A point inside the zone gives a negative value,
        // which is shown as "0m".
        int intDistance = (int) distance[0] - (int) getRadiusMeters();
        return (intDistance < 0 ? 0 : intDistance) + "m";
    }

    /**
     * @return 中心到半径的距离（米）
     */
    public double getRadiusMeters() {
        if (mRadiusMeters == -0d) {
            // Computed by GMapUtil from the centre and the edge point, so both must be set before
            // the first call.
            mRadiusMeters = GMapUtil.toRadiusMeters(mCenter, mRadius);
        }
        return mRadiusMeters;
    }

    public boolean getLeave() {
        // Any positive stored value counts as true, not only 1; the same holds for getEnter.
        return leave > 0;
    }

    /**
     * @param leave 0 false, 1 true
     */
    public void setLeave(int leave) {
        this.leave = leave;
    }

    public boolean getEnter() {
        return enter > 0;
    }

    /**
     * @param enter 0 false, 1 true
     */
    public void setEnter(int enter) {
        this.enter = enter;
    }

    public String getZoneTypeName() {
        String name;
        // Types 1 and 2 have their own names; 3 and every other value, including 0, fall through
        // to Danger Zone.
        switch (type) {
            case ZoneItem.TYPE_SAFE:
                name = "Safe Zone";
                break;

            case ZoneItem.ONE_TIME:
                name = "One Time";
                break;

            case ZoneItem.TYPE_DANGER:
            default:
                name = "Danger Zone";
                break;
        }

        return name;
    }


    public LatLng getRadius() {
        return mRadius;
    }

    public void setRadius(LatLng radius) {
        mRadius = radius;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPurview() {
        return purview;
    }

    public void setPurview(int purview) {
        this.purview = purview;
    }

    @Override
    public String toString() {
        return String.format("Name = %s,Id = %s", name, id);
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so two zones with the same id but different shapes are equal.
        return o instanceof ZoneItem && ((ZoneItem) o).getId() == getId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the read order of the Parcel constructor; changing one without the
        // other mixes up the values.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(leave);
        dest.writeInt(enter);
        dest.writeInt(type);
        dest.writeInt(purview);
        dest.writeParcelable(mCenter, flags);
        dest.writeParcelable(mRadius, flags);
    }
}
