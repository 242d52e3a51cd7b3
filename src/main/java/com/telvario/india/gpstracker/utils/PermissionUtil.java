/*
 * Checks one runtime permission and sends the outcome to exactly one of three callback methods; it
 * never requests the permission itself and leaves that to the callback.
 */
package com.telvario.india.gpstracker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.telvario.india.gpstracker.interfaces.IPermissionCallBack;

public class PermissionUtil {

    public static final int MY_PERMISSIONS_REQUEST_SEND_SMS = 11;

    private PermissionUtil(){}

    public static void checkPermission(String permission, Context context, IPermissionCallBack permissionCallBack) {
        if (ContextCompat.checkSelfPermission(context, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                permissionCallBack.onShouldShowRequestPermissionRationale();
            } else {

                // No explanation needed, we can request the permission.
                permissionCallBack.onShouldNotShowRequestPermissionRationale();
            }
        } else {
            permissionCallBack.onPermissionGranted();
            // Permission has already been granted
        }
    }

}
