package com.youku.pushsdk.constants;

public class BuildConfig {
    /**
     * debug log switch
     */
    public static boolean LOG_SWITCH = false;

    /**
     * analytics server switcher
     */
    public static boolean ANALYTIC_DEBUG = false;

    /**
     * mqtt server switcher
     */
    public static boolean MQTT_DEBUG = false;
}
