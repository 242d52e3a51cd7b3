/*
 * Passes a Handler to ResultReceiver so results are delivered on that handler's thread. It adds no
 * result handling of its own.
 */
package com.telvario.india.gpstracker.reveiver;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Lint's ParcelCreator check is silenced because this subclass declares no CREATOR of its own.
 */
@SuppressLint("ParcelCreator")
public class AddressResultReceiver extends ResultReceiver {


    public AddressResultReceiver(Handler handler) {
        super(handler);
    }

}
