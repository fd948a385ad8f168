package com.youku.analytics.data;

/**
 * Stand-in for the analytics SDK's device record, which no registry serves: only the guid field
 * that the push SDK reads.
 */
public class Device {
    public static String guid = "";
}
