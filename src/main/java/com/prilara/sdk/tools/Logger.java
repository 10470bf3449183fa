/*
 * Writes info and error lines under one tag, only while the static isLogger flag is on;
 * String.valueOf prints a null message as "null".
 */
package com.prilara.sdk.tools;

import android.util.Log;

public class Logger {

    private static final String TAG = "PrilaraSDK";
    public static boolean isLogger = false;

    public static void info(String msg) {
        if (isLogger) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void error(String msg) {
        if (isLogger) {
            Log.e(TAG, String.valueOf(msg));
        }
    }
}
