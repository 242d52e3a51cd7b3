package com.telvario.india.gpstracker.interfaces;

/**
 * Answer to the send-message dialog.
 */
public interface OnSendMessage {

    void onConfirm();

    void onCancel();
}
