/*
 * Each call checks the static switch at the moment it runs, so flipping the switch takes effect at
 * once.
 */
package com.youku.pushsdk.util;

import android.util.Log;

import com.youku.pushsdk.constants.BuildConfig;

/**
 * Logs to logcat only while BuildConfig.LOG_SWITCH is on.
 */
public class Logger {

    public static void d(String tag, String msg) {
        if (BuildConfig.LOG_SWITCH) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.LOG_SWITCH) {
            Log.e(tag, msg);
        }
    }
}
