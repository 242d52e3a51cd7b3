package com.telvario.india.gpstracker.interfaces;

import android.support.annotation.NonNull;

import org.json.JSONArray;

/**
 * Result of DataUtil.checkToken, delivered on the main thread.
 */
public interface CheckTokenCallback {

    void onTokenValidation(@NonNull JSONArray jsonArray);

    void onTokenInvalidation();
}
