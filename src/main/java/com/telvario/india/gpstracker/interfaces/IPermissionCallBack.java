package com.telvario.india.gpstracker.interfaces;

/**
 * Exactly one method is called by PermissionUtil.checkPermission.
 */
public interface IPermissionCallBack {

    void onPermissionGranted();

    void onShouldShowRequestPermissionRationale();

    void onShouldNotShowRequestPermissionRationale();
}
