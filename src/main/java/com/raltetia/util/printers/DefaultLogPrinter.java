/*
 * Forwards each message to Android's Log at debug, error, info or warning level, all under one
 * fixed tag.
 */
package com.raltetia.util.printers;

import android.util.Log;

public class DefaultLogPrinter {
    private static final String TAG = "AppLogger";

    public void logD(String log) {
        Log.d(TAG, log);
    }

    public void logE(String log) {
        Log.e(TAG, log);
    }

    public void logI(String log) {
        Log.i(TAG, log);
    }

    public void logW(String log) {
        Log.w(TAG, log);
    }
}
