package com.youku.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the analytics SDK, which no registry serves. It sends nothing: each tracked event
 * is written as one log line under the tag AnalyticsAgent, so a run shows what the push SDK
 * reported.
 */
public class AnalyticsAgent {
    private static final String TAG = "AnalyticsAgent";

    public static void init(Context context, String userAgent, String appId, String appName) {
    }

    public static void setTestHost(boolean testHost) {
    }

    public static void setTest(boolean test) {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void setContinueSessionMillis(long millis) {
    }

    public static void trackExtendCustomEventWithSession(Context context, String event, String page, String target,
            String label, String category, HashMap<String, String> data) {
        Log.i(TAG, event + " " + data);
    }
}
