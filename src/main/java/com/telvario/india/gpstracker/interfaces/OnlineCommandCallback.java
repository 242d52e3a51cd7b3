package com.telvario.india.gpstracker.interfaces;

/**
 * Receives the command built by OnlineCommandFragment.
 */
public interface OnlineCommandCallback {

    void onCommand(String command);
}
