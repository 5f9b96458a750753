/*
 * Sends debug messages to Android's log under one tag; with DEBUG false, debug does nothing.
 */
package com.bratalor.base;

import android.util.Log;

public class LogUtil {
    private static final boolean DEBUG = false;
    private static final String TAG = "EVpn-Mobile";

    public static void debug(String debugMessage) {
        if (DEBUG) {
            Log.d(TAG, debugMessage);
        }
    }
}
