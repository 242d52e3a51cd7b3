/*
 * Hands out two shared handlers: one on the main looper, created when the class loads, and one on
 * a single background HandlerThread that is started on the first request.
 */
package com.telvario.india.gpstracker.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();
    private static Handler BACKGROUND_HANDLER;
    private static Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private Utils() {
    }

    /**
     * Synchronized so that concurrent first calls start only one thread.
     */
    public synchronized static Handler getBackgroundHandler() {
        if (BACKGROUND_HANDLER == null) {
            HandlerThread handlerThread = new HandlerThread("background.thread");
            handlerThread.start();
            BACKGROUND_HANDLER = new Handler(handlerThread.getLooper());
        }
        return BACKGROUND_HANDLER;
    }

    public static Handler getMainHandler() {
        return MAIN_HANDLER;
    }
}
