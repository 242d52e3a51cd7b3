/*
 * Record of one alarm event, set only through the constructor: its time in seconds (multiply by
 * 1000 for millisecond APIs), the device serial number, a numeric type and the message text.
 */
package com.telvario.india.gpstracker.model;

/**
 * One alarm event; date is in seconds.
 */
public class NotificationBean {
    private long date;
    private String serialNumber;
    private int type;
    private String message;

    public NotificationBean(long date, String serialNumber, int type, String message) {
        this.date = date;
        this.serialNumber = serialNumber;
        this.type = type;
        this.message = message;
    }

    public long getDate() {
        return date;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
