/*
 * Plain data object for one tracker device: serial number, display name, portrait flag, country
 * code, phone number and the owning user's id, plus a nullable row id. The object is Serializable,
 * so it can be passed whole through Java serialization, and a protected constructor can rebuild
 * part of it from a Parcel.
 */
package com.telvario.india.gpstracker.dao;

import android.os.Parcel;

import java.io.Serializable;

public class GPSDevice implements Serializable {

    private String SerialNumber;
    private String DisplayName;
    private Boolean CustomPortrait;
    private String CountryCode;

    // KEEP FIELDS - put your custom fields here

    private String PhoneNumber;
    /**
     * Primitive long, so a device built without an owner has UserId 0 rather than null, unlike the
     * boxed id below.
     */
    private long UserId;
    private Long id;
    // KEEP FIELDS END

    public GPSDevice() {
    }

    public GPSDevice(Long id) {
        this.id = id;
    }

    /**
     * The arguments are taken in this fixed order: id first, then the five strings and flag, and
     * the owner id last; callers must match it exactly.
     */
    public GPSDevice(Long id, String SerialNumber, String DisplayName, Boolean CustomPortrait, String CountryCode,String PhoneNumber,long UserId) {
        this.id = id;
        this.SerialNumber = SerialNumber;
        this.DisplayName = DisplayName;
        this.CustomPortrait = CustomPortrait;
        this.CountryCode = CountryCode;
        this.PhoneNumber = PhoneNumber;
        this.UserId = UserId;
    }

    /**
     * Reads four strings and then one long, in this order, so the Parcel must have been written in
     * the same order: serial number, display name, country code, phone number, user id. Fields not
     * read here keep their defaults: id and CustomPortrait stay null.
     */
    protected GPSDevice(Parcel in) {
        SerialNumber = in.readString();
        DisplayName = in.readString();
        CountryCode = in.readString();
        PhoneNumber = in.readString();
        UserId = in.readLong();
    }

    /**
     * Null means no row id has been assigned to this object yet.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSerialNumber() {
        return SerialNumber;
    }

    public void setSerialNumber(String SerialNumber) {
        this.SerialNumber = SerialNumber;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public void setDisplayName(String DisplayName) {
        this.DisplayName = DisplayName;
    }

    public Boolean getCustomPortrait() {
        return CustomPortrait;
    }

    public void setCustomPortrait(Boolean CustomPortrait) {
        this.CustomPortrait = CustomPortrait;
    }

    public String getCountryCode() {
        return CountryCode;
    }

    public void setCountryCode(String CountryCode) {
        this.CountryCode = CountryCode;
    }

    // KEEP METHODS - put your custom methods here

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }
    public long getUserId() {
        return UserId;
    }

    public void setUserId(long userId) {
        UserId = userId;
    }
    // KEEP METHODS END

}
