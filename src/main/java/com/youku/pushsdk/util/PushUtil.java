/*
 * Static helpers that the app and the push service both call. Settings, counters and strings live
 * in one preference file, opened in multi-process mode and written with commit, so a value written
 * in one process can be read back in the other. The device id stored there feeds both the MQTT
 * topic and the client id. Two repeating alarms re-send service intents. The collect period can be
 * shortened by the test values that getSDFileParam loads into static fields;
 * scheduleCollectDataTask reads them when it runs, so the file must be read before scheduling for
 * its values to apply.
 */
package com.youku.pushsdk.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;

import com.youku.pushsdk.constants.CMD;
import com.youku.pushsdk.constants.PushConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

/**
 * Preferences shared by the app's process and the service's process, ids, alarms and test
 * parameters.
 */
public class PushUtil {
    private static final String TAG = PushUtil.class.getSimpleName();

    private static final String PREFERENCE_NAME = "push_sdk";
    private static final String KEY_LOG_SWITCH = "log_switch";
    private static final String KEY_TEST_HOST = "test_host";
    private static final String KEY_UNINSTALL_URL = "uninstall_redirect_url";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Test parameters, beside the message database: test_send_times and test_check_period.
     */
    private static final String TEST_PARAM_FILE = "youku/pushservice/test_param.properties";

    /**
     * In milliseconds: 1,800,000 ms is 30 minutes.
     */
    public static final int COLLECT_DATA_PERIOD = 1800000;

    /**
     * 0 until getSDFileParam() reads them on the test host.
     */
    public static int test_send_times = 0;
    public static int test_check_period = 0;

    /**
     * Every getter and setter reopens the file here; MODE_MULTI_PROCESS makes Android reload it
     * when another process has changed it.
     */
    private static SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);
    }

    public static boolean getPreference(Context ctx, String key, boolean defValue) {
        return getSharedPreferences(ctx).getBoolean(key, defValue);
    }

    public static void setPreference(Context ctx, String key, boolean value) {
        // commit writes synchronously, so the value is stored before this returns; its boolean
        // result is not checked.
        getSharedPreferences(ctx).edit().putBoolean(key, value).commit();
    }

    public static boolean getLogPreference(Context ctx) {
        return getPreference(ctx, KEY_LOG_SWITCH, false);
    }

    public static void setLogPreference(Context ctx, boolean value) {
        setPreference(ctx, KEY_LOG_SWITCH, value);
    }

    public static boolean getDebugPreference(Context ctx) {
        return getPreference(ctx, KEY_TEST_HOST, false);
    }

    public static void setDebugPreference(Context ctx, boolean value) {
        setPreference(ctx, KEY_TEST_HOST, value);
    }

    /**
     * Int values share the file with the boolean and string keys; the tests read daily counters
     * such as send_info_times_today through this getter.
     */
    public static int getSendTimesPreference(Context ctx, String key, int defValue) {
        return getSharedPreferences(ctx).getInt(key, defValue);
    }

    public static void setSendTimesPreference(Context ctx, String key, int value) {
        getSharedPreferences(ctx).edit().putInt(key, value).commit();
    }

    public static String getBackupPreference(Context ctx, String key, String defValue) {
        return getSharedPreferences(ctx).getString(key, defValue);
    }

    public static void setBackupPreference(Context ctx, String key, String value) {
        getSharedPreferences(ctx).edit().putString(key, value).commit();
    }

    public static void setRedirectUrlForUninstallApp(Context ctx, String url) {
        setBackupPreference(ctx, KEY_UNINSTALL_URL, url);
    }

    /**
     * 16 random hex digits made on first use and kept in the preferences, so the id stays the same
     * in both processes and the client id stays within MQTT 3.1's 23 characters.
     */
    private static String getDeviceId(Context ctx) {
        // A null default marks the first call: the id is then made and written once, and every
        // later call returns the stored one.
        String id = getBackupPreference(ctx, KEY_DEVICE_ID, null);
        if (id == null) {
            // A UUID without dashes is 32 hex digits; substring keeps the first 16.
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            setBackupPreference(ctx, KEY_DEVICE_ID, id);
        }
        return id;
    }

    /**
     * The app's topic on this device; its last character is the app's one-character code.
     */
    public static String getMqttTopic(Context ctx) {
        // hashCode may be negative, so % 36 lies in -35..35 and abs maps it into 0..35; for
        // example, a remainder of -11 becomes 11.
        int code = Math.abs(ctx.getPackageName().hashCode() % 36);
        // forDigit in radix 36 turns 0..9 into '0'..'9' and 10..35 into 'a'..'z'. So 11 gives 'b',
        // and the topic is the 16-digit id, '_' and 'b': 18 characters in all.
        return getDeviceId(ctx) + "_" + Character.forDigit(code, 36);
    }

    public static String getClientId(Context ctx) {
        return getDeviceId(ctx) + PushConfiguration.CLIENT_ID_SUFFIX;
    }

    public static void scheduleCheckServiceRunningTask(Context ctx) {
        // KEEP_ALIVE_TIME is taken as seconds; multiplying by 1000L gives milliseconds in long
        // arithmetic.
        scheduleTask(ctx, CMD.getIntentForCheckMqttState(ctx), PushConfiguration.KEEP_ALIVE_TIME * 1000L);
    }

    public static void scheduleCollectDataTask(Context ctx) {
        // A positive test_check_period, in milliseconds, replaces the 30-minute default; zero or a
        // negative value keeps the default.
        scheduleTask(ctx, CMD.getIntentForCollectBaseData(ctx), test_check_period > 0 ? test_check_period : COLLECT_DATA_PERIOD);
    }

    private static void scheduleTask(Context ctx, Intent intent, long period) {
        // Request code 0 with FLAG_UPDATE_CURRENT means an intent equal to an earlier one under
        // Intent.filterEquals reuses its PendingIntent, so the new alarm replaces the old one
        // rather than adding a second. An explicit mutability flag is required when targeting
        // Android 12 and up.
        PendingIntent pi = PendingIntent.getService(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Elapsed realtime keeps counting through sleep, and WAKEUP wakes the device; the first
        // run comes one period from now, then every period after it.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + period, period, pi);
    }

    public static void getSDFileParam() {
        Properties params = new Properties();
        // try-with-resources closes the stream; a missing file or unmounted storage shows up as an
        // IOException.
        try (FileInputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory(), TEST_PARAM_FILE))) {
            params.load(in);
            // Absent keys default to "0", so a file holding only test_send_times=5 yields 5 and
            // sets test_check_period to 0.
            test_send_times = Integer.parseInt(params.getProperty("test_send_times", "0"));
            test_check_period = Integer.parseInt(params.getProperty("test_check_period", "0"));
        } catch (IOException e) {
            Logger.d(TAG, "no test params: " + e.getMessage());
        }
        Logger.d(TAG, "test_send_times: " + test_send_times + " test_check_period: " + test_check_period);
    }

    public static String getNetworkType(Context ctx) {
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network this returns an empty string rather than null; otherwise it
        // returns the type name, such as WIFI.
        return info == null ? "" : info.getTypeName();
    }

    public static boolean isServiceRunning(Context ctx, String className) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            // Only the class name is compared, so a service of that class in any package would
            // match; since Android 8, getRunningServices lists only the caller's own services.
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    public static String printStringArray(String[] array) {
        // Arrays.toString gives "null" for a null array and "[a, b]" otherwise.
        return Arrays.toString(array);
    }
}
