/*
 * Builds the explicit intents that drive PushService. Each factory targets PushService, sets an
 * action from PushConstants and puts one of the ids below under the "cmd" extra, then adds only
 * the extras that command needs. The start, state-check and server-change intents all get
 * putStartExtras, so each of them carries the push switch, package name and topic. The start and
 * state-check intents also set FLAG_INCLUDE_STOPPED_PACKAGES on API 12 and above.
 */
package com.youku.pushsdk.constants;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.youku.pushsdk.control.PushManager;
import com.youku.pushsdk.service.PushService;
import com.youku.pushsdk.util.Device;
import com.youku.pushsdk.util.PushUtil;

import java.io.Serializable;
import java.util.Map;

/**
 * @Title: CMD
 * @Package com.youku.pushsdk.constants
 */
public class CMD {

    /**
     * CMD_COLLECT_BASE_DATA:        采集手机用户基础数据
     * CMD_CHECK_MQTT_STATE:         检查MQTT连接状态。
     * CMD_START_PUSH_SERVICE:       启动PushService的命令ID-&gt;初始化参数；初始化mqtt客户端；建立mqtt连接订阅推送消息
     * CMD_RESTORE_FROM_DESTROY:     订阅被异常销毁的订阅项
     * CMD_CHANGE_MQTT_SERVER:       变更mqtt服务器的命令
     * CMD_CHANGE_PUSH_SWITCH:       开关消息推送
     * CMD_CHANGE_NETWORK_STATE:     网络变更
     * CMD_CHANGE_LOG_SWITCH:        调试日志开关
     */
    public static final int CMD_COLLECT_BASE_DATA = 0x1001;

    /**
     * The ids run consecutively from 0x1001 to 0x1008 and must stay distinct. Several commands
     * share one action, so only the "cmd" value tells them apart.
     */
    public static final int CMD_CHECK_MQTT_STATE = 0x1002;

    public static final int CMD_START_PUSH_SERVICE = 0x1003;

    public static final int CMD_RESTORE_FROM_DESTROY = 0x1004;

    public static final int CMD_CHANGE_MQTT_SERVER = 0x1005;

    public static final int CMD_CHANGE_PUSH_SWITCH = 0x1006;

    public static final int CMD_CHANGE_NETWORK_STATE = 0x1007;

    public static final int CMD_CHANGE_LOG_SWITCH = 0x1008;

    /**
     * The start intent: the start command plus the push switch, package name and topic.
     */
    public static Intent getIntentForStart(Context ctx) {
        Intent intent = new Intent(ctx, PushService.class);
        intent.setAction(PushConstants.ACTION_PUSH_SERVICE);
        intent.putExtra("cmd", CMD_START_PUSH_SERVICE);
        // Also reach packages that are in the stopped state
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // setFlags replaces any flags already set rather than adding to them, which is fine
            // here because nothing set flags before this call.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        putStartExtras(ctx, intent);
        return intent;
    }

    /**
     * The extras that the start command reads: the push switch, the package and its topic.
     */
    private static void putStartExtras(Context ctx, Intent intent) {
        // add push notification switch
        boolean video_notifi = PushManager.getPushSwitch(ctx);
        // The switch is read from PushManager when the intent is built, so an intent built earlier
        // keeps the old value.
        intent.putExtra("video_notifi", video_notifi);
        intent.putExtra("package_name", ctx.getPackageName());
        intent.putExtra("topic", PushUtil.getMqttTopic(ctx));
    }

    /**
     * Carries only the command id. It has no stopped-packages flag and no start extras.
     */
    public static Intent getIntentForCollectBaseData(Context ctx) {
        Intent intent = new Intent(ctx, PushService.class);
        intent.setAction(PushConstants.ACTION_BASE_DATA);
        intent.putExtra("cmd", CMD_COLLECT_BASE_DATA);
        return intent;
    }

    /**
     * Same extras and flag as the start intent, so the one intent can both check the connection
     * and supply the start parameters.
     */
    public static Intent getIntentForCheckMqttState(Context ctx) {
        Intent intent = new Intent(ctx, PushService.class);
        intent.setAction(PushConstants.ACTION_PUSH_STATE);
        intent.putExtra("cmd", CMD_CHECK_MQTT_STATE);
        // Also reach packages that are in the stopped state
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        putStartExtras(ctx, intent);
        return intent;
    }

    /**
     * The casts throw ClassCastException if the caller passes a Map implementation that is not
     * Serializable; HashMap is Serializable.
     */
    public static Intent getIntentForRestoreFromDestroy(Context ctx, Map<String, Boolean> clients, Map<String, String> packages) {
        Intent intent = new Intent(ctx, PushService.class);
        intent.setAction(PushConstants.ACTION_PUSH_SERVICE);
        intent.putExtra("cmd", CMD_RESTORE_FROM_DESTROY);
        intent.putExtra("destroy_preserved", true);
        intent.putExtra("destroy_preserved_clients", (Serializable) clients);
        intent.putExtra("destroy_preserved_packages", (Serializable) packages);
        return intent;
    }

    /**
     * isTest selects the test host. The current log preference travels along so the log setting
     * survives the server switch.
     */
    public static Intent getIntentForChangeMqttServer(Context ctx, boolean isTest) {
        Intent start = new Intent(ctx, PushService.class);
        start.setAction(PushConstants.ACTION_PUSH_SERVICE);
        start.putExtra("cmd", CMD_CHANGE_MQTT_SERVER);
        start.putExtra("mqtt_server_change", true);
        start.putExtra("log_switch", PushUtil.getLogPreference(ctx));
        start.putExtra("isTestHost", isTest);
        // A service that is not running yet handles this as the start command, which needs these.
        putStartExtras(ctx, start);
        return start;
    }

    /**
     * Unlike putStartExtras, this sends the caller's new value rather than the stored switch.
     */
    public static Intent getIntentForChangeSwitch(Context ctx, boolean value) {
        Intent switchIntent = new Intent(ctx, PushService.class);
        switchIntent.setAction(PushConstants.ACTION_PUSH_SWITCH_CHANGE);
        switchIntent.putExtra("cmd", CMD_CHANGE_PUSH_SWITCH);
        switchIntent.putExtra("video_notifi", value);
        switchIntent.putExtra("topic", PushUtil.getMqttTopic(ctx));
        switchIntent.putExtra("package_name", ctx.getPackageName());
        return switchIntent;
    }

    public static Intent getIntentForChangeNetwork(Context ctx) {
        Intent intent = new Intent(ctx, PushService.class);
        intent.setAction(PushConstants.ACTION_NETWORK_CHANGE);
        intent.putExtra("cmd", CMD_CHANGE_NETWORK_STATE);
        // The network state is sampled once, when the intent is built.
        boolean state = Device.hasNetWork(ctx);
        intent.putExtra("network_switch", state);
        return intent;
    }

    /**
     * Uses the common action; the service tells this command apart by cmd 0x1008 and the
     * log_switch value.
     */
    public static Intent getIntentForChangeLogSwitch(Context ctx, boolean isOpen) {
        Intent intent = new Intent(ctx, PushService.class);
        intent.setAction(PushConstants.ACTION_PUSH_COMMON);
        intent.putExtra("cmd", CMD_CHANGE_LOG_SWITCH);
        intent.putExtra("log_switch", isOpen);
        return intent;
    }
}
