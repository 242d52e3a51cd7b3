package com.telvario.india.gpstracker.interfaces;

/**
 * Called by DataUtil.updateToken with the new token.
 */
public interface OnTokenUpdateDone {

    void onUpdateTokenSuccess(String token);
}
