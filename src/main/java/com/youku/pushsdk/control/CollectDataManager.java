/*
 * Reports push and device status through AnalyticsAgent under a per-day cap. init stores the
 * context, schedules the periodic collect task, configures AnalyticsAgent and starts
 * sendDataRunnable on the cached pool. send puts packages on a bounded static queue. The loop
 * takes them one by one and hands each to a SendTask on the same pool. sendData is synchronized
 * and counts sends per day in preferences. collectBaseInfo runs collectData on the pool; it fills
 * the shared StatusData and queues a snapshot. init must run before any package is sent, because
 * SendTask uses the stored context.
 */
package com.youku.pushsdk.control;

import android.content.Context;
import android.os.Build;

import com.youku.analytics.AnalyticsAgent;
import com.youku.pushsdk.constants.BuildConfig;
import com.youku.pushsdk.constants.StatusDataKeyConstants;
import com.youku.pushsdk.data.EventDataPackage;
import com.youku.pushsdk.data.StatusData;
import com.youku.pushsdk.db.DBHelper;
import com.youku.pushsdk.service.PushService;
import com.youku.pushsdk.util.Device;
import com.youku.pushsdk.util.Logger;
import com.youku.pushsdk.util.PushUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

/**
 * @Class CollectDataManager 
 * @Package com.youku.pushsdk.control 
 * @Description: 统计管理类
 */
public class CollectDataManager {
    private static final String TAG = CollectDataManager.class.getSimpleName();

    /**
     * One pool runs the send loop, every SendTask and every collect task. Cached threads are
     * created as needed.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    private StatusData infos = StatusData.getInstance();

    /**
     * Static and capped at 50: once 50 packages are waiting, send blocks its caller until the loop
     * takes one.
     */
    private static BlockingQueue<EventDataPackage> eventQueue = new LinkedBlockingQueue<EventDataPackage>(50);

    /**
     * True only right after the send that reached the daily cap. It allows exactly one more send,
     * while online, before sends stop for the day.
     */
    public static boolean MAX_SEND_TIME_STATE = false;

    /**
     * The default daily cap. A positive PushUtil.test_send_times overrides it.
     */
    private static final int UPLOAD_INFO_TIMES_MAX = 1000;

    /**
     * The loop condition for sendDataRunnable. It is only read between takes, so clearing it does
     * not wake a blocked take.
     */
    private boolean sendingRunnableFlag = true;

    private Context context;

    private static CollectDataManager ins;

    private CollectDataManager() {}

    /**
     * Creates the instance lazily on the first call.
     */
    public static CollectDataManager getInstance() {
        if (ins == null) {
            ins = new CollectDataManager();
        }
        return ins;
    }

    /**
     * Each call submits another sendDataRunnable. Calling init twice runs two loops draining the
     * same queue.
     */
    public void init(Context c) {
        context = c;
        PushUtil.scheduleCollectDataTask(context);
        StringBuilder builder = new StringBuilder();
        builder.append("PUSH SDK;");
        builder.append(StatusDataKeyConstants.PUSH_SDK_VERSION).append(";");
        builder.append("Android;");
        builder.append(Build.VERSION.RELEASE).append(";");
        builder.append(Build.MODEL);
        // The info string has the form "PUSH SDK;2.1;Android;<release>;<model>".
        AnalyticsAgent.init(context, builder.toString(), "YOUR_ANALYTICS_APP_ID", "PUSH SDK");
        AnalyticsAgent.setTestHost(BuildConfig.ANALYTIC_DEBUG);
        AnalyticsAgent.setTest(BuildConfig.ANALYTIC_DEBUG);
        AnalyticsAgent.setDebugMode(BuildConfig.ANALYTIC_DEBUG);
        // 30 000 ms: events within 30 seconds of each other stay in one analytics session.
        AnalyticsAgent.setContinueSessionMillis(1000 * 30);
        Logger.d(TAG, "AnalyticsAgent type: " + (BuildConfig.ANALYTIC_DEBUG ? "test" : "official"));

        // The loop occupies one pool thread until it ends.
        executor.execute(sendDataRunnable);
    }

    public void releaseResource() {
        // The loop is usually blocked in take, so it still dispatches one more package after this
        // and only then sees false and exits.
        sendingRunnableFlag = false;
    }

    public void collectBaseInfo(final boolean isConn, final String topics, final String apps) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "collect base info run");
                collectData(isConn, topics, apps);
            }
        });
    }

    public void send(EventDataPackage eventPackage) {
        try {
            Logger.d(TAG, eventPackage.toString());
            // put blocks while the queue is full. If interrupted, the package is logged and
            // dropped.
            eventQueue.put(eventPackage);
        } catch (InterruptedException e) {
            Logger.e(TAG, e.toString());
        }
    }

    private Runnable sendDataRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.d(TAG, "sendDataRunnable run()");
            // Setting the flag again here lets a loop started after releaseResource run.
            sendingRunnableFlag = true;
            while (sendingRunnableFlag) {
                try {
                    EventDataPackage pack = eventQueue.take();
                    Logger.d(TAG, "get a element int the event queue");
                    // Each package gets its own task. sendData is synchronized, so the sends still
                    // happen one at a time.
                    executor.execute(new SendTask(pack));
                } catch (InterruptedException e) {
                    Logger.e(TAG, e.toString());
                    e.printStackTrace();
                } catch (RejectedExecutionException e) {
                    Logger.e(TAG, "RejectedExecutionException");
                    e.printStackTrace();
                }
            }
            Logger.d(TAG, "end loop: sendingRunnableFlag is false");
        }
    };

    /*
     * 发送任务
     */
    class SendTask implements Runnable {
        EventDataPackage pack;

        public SendTask(EventDataPackage pack) {
            this.pack = pack;
        }

        @Override
        public void run() {
            // Uses the context stored by init, not one captured with the package.
            sendData(context, pack.getEvent(), pack.getData());
        }
    }

    /**
     * Synchronized so that reading, incrementing and writing the counter is never interleaved
     * between tasks.
     */
    private synchronized void sendData(Context context, String event, HashMap<String, String> data) {
        // 重置每日发送请求次数
        Calendar calendar = Calendar.getInstance();
        // Calendar.DATE is the day of the month (1–31). When it differs from the stored last_day,
        // the counter resets to 0 and expired rows are deleted before counting.
        int today = calendar.get(Calendar.DATE);
        int lastDay = PushUtil.getSendTimesPreference(context, "last_day", 0);
        if (today != lastDay) {
            PushUtil.setSendTimesPreference(context, "send_info_times_today", 0);
            PushUtil.setSendTimesPreference(context, "last_day", today);
            DBHelper.getInstance().deleteExpireData();
        }

        // 发送请求
        int iTimes = PushUtil.getSendTimesPreference(context, "send_info_times_today", 0);
        // With a cap of 1000: a stored count of 999 becomes 1000, is saved, sets
        // MAX_SEND_TIME_STATE and is sent. The next call sees 1000 and takes the else branch.
        if (iTimes < (PushUtil.test_send_times > 0 ? PushUtil.test_send_times : UPLOAD_INFO_TIMES_MAX)) {
            iTimes++;
            PushUtil.setSendTimesPreference(context, "send_info_times_today", iTimes);
            Logger.d(TAG, "send infos times today :" + iTimes);
            if (iTimes == (PushUtil.test_send_times > 0 ? PushUtil.test_send_times : UPLOAD_INFO_TIMES_MAX)) {
                Logger.d(TAG, "iTimes == UPLOAD_INFO_TIMES_MAX");
                MAX_SEND_TIME_STATE = true;
            } else {
                MAX_SEND_TIME_STATE = false;
            }

            Logger.d(TAG, "sending data using analytics sdk: " + event);
            AnalyticsAgent.trackExtendCustomEventWithSession(context, event, TAG, null, null, "PUSH", data);
        } else {
            Logger.d(TAG, "max send times today !");
            // 达到每日上限后，有网络时只再发送一次
            if (Device.hasNetWork(context) && MAX_SEND_TIME_STATE) {
                MAX_SEND_TIME_STATE = false;
                Logger.d(TAG, "send last cached data");
                AnalyticsAgent.trackExtendCustomEventWithSession(context, event, TAG, null, null, "PUSH", data);
            }
        }
    }

    /**
     * 采集用户基础数据，并加入发送队列
     * 
     * @param isConnected
     *            mqtt连接状态
     * @param topics
     *            订阅的话题
     * @param apps
     *            安装的app
     */
    private synchronized void collectData(boolean isConnected, String topics, String apps) {
        // infos is a shared singleton, so calls take turns and each queues a copy of its fields.
        infos.setData(StatusDataKeyConstants.KEY_TOKEN, topics);
        // Brand, model and OS name come from Device; topics and apps come from the caller.
        infos.setData(StatusDataKeyConstants.KEY_BRAND, Device.getMobileBrand());
        infos.setData(StatusDataKeyConstants.KEY_MODEL, Device.getMobileModel());
        infos.setData(StatusDataKeyConstants.KEY_OS_NAME, "Android " + Device.getDeviceSDKVersion());
        infos.setData(StatusDataKeyConstants.KEY_SAFE_APP, Device.getInstalledSafeApps(context));
        infos.setData(StatusDataKeyConstants.KEY_APP_TYPE, apps);
        infos.setData(StatusDataKeyConstants.KEY_NET_TYPE, PushUtil.getNetworkType(context));

        // 判断推送服务是否正在运行
        boolean pushServiceRunFlag = PushUtil.isServiceRunning(context, PushService.class.getName());
        // The service check is made at collection time, not from the caller's state.
        infos.setData(StatusDataKeyConstants.KEY_PUSH_SERVICE_STATUS, pushServiceRunFlag ? "1" : "0");

        // 如果服务没有运行，则mqtt状态记为UNAVAILABLE
        if (!pushServiceRunFlag) {
            // When the service is not running, isConnected is ignored.
            infos.setData(StatusDataKeyConstants.KEY_MQTT_STATUS, "UNAVAILABLE");
        } else {
            infos.setData(StatusDataKeyConstants.KEY_MQTT_STATUS, isConnected ? "1" : "0");
        }
        infos.setData(StatusDataKeyConstants.KEY_VERSION, StatusDataKeyConstants.PUSH_SDK_VERSION);

        // send may block here on a full queue while this method's lock is held, which delays other
        // collect calls.
        send(new EventDataPackage(StatusDataKeyConstants.EVENT_BASE_INFO, new HashMap<String, String>(infos.getData())));
    }

}
