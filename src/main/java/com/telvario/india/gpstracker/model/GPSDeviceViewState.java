package com.telvario.india.gpstracker.model;

/**
 * View state of one row in DeviceAdapter: chosen by the user, and waiting for a reply.
 */
public class GPSDeviceViewState {
    private boolean mActivated;
    private boolean mRequesting;

    public boolean isActivated() {
        return mActivated;
    }

    public void setActivated(boolean activated) {
        mActivated = activated;
    }

    public boolean isRequesting() {
        return mRequesting;
    }

    public void setRequesting(boolean requesting) {
        mRequesting = requesting;
    }
}
