/*
 * Static helpers that read device facts from Build, the connectivity service and the package
 * manager. Brand, model and OS release come straight from Build. The security-app report probes
 * each listed package in turn and joins the installed ones into one string.
 */
package com.youku.pushsdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Facts about the device that the service and the collected data need.
 */
public class Device {

    /**
     * Package names of the security apps that are reported when installed.
     */
    private static final String[] SAFE_APPS = {"com.qihoo360.mobilesafe", "com.tencent.qqpimsecure",
            "com.lbe.security", "com.avast.android.mobilesecurity"};

    public static boolean hasNetWork(Context ctx) {
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null active network means none; a network that exists but is still connecting also
        // counts as false.
        return info != null && info.isConnected();
    }

    public static String getMobileBrand() {
        return Build.BRAND;
    }

    public static String getMobileModel() {
        return Build.MODEL;
    }

    public static String getDeviceSDKVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getInstalledSafeApps(Context ctx) {
        StringBuilder sb = new StringBuilder();
        for (String pkg : SAFE_APPS) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so reaching the append means the package is present.
                ctx.getPackageManager().getPackageInfo(pkg, 0);
                // Commas go only between names: with the first and third installed, the result is
                // those two joined by one comma; with none installed it is empty.
                sb.append(sb.length() > 0 ? "," : "").append(pkg);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return sb.toString();
    }
}
