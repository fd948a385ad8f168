/*
 * Keys under which CollectDataManager.collectData stores device and push status in StatusData, and
 * the event ids passed to AnalyticsAgent as event names. The key strings are the wire names and do
 * not always match the constant names: KEY_TOKEN is "topics" and KEY_MODEL is "product".
 */
package com.youku.pushsdk.constants;

/**
 * @Class StatusDataKeyConstants 
 * @Package com.youku.pushsdk.constants 
 * @Description: 采集手机状态数据的key常量与事件id
 */
public class StatusDataKeyConstants {
    /**
     * PUSH SDK版本号
     */
    public static final String PUSH_SDK_VERSION = "2.1";

    /**
     * KEY_TOKEN:               用户token标识
     * KEY_BRAND:               品牌
     * KEY_MODEL:               型号
     * KEY_OS_NAME:             操作系统版本
     * KEY_SAFE_APP:            安全防护软件
     */
    public static final String KEY_TOKEN = "topics";

    /**
     * KEY_BRAND gets Device.getMobileBrand() in collectData.
     */
    public static final String KEY_BRAND = "brand";

    public static final String KEY_MODEL = "product";

    public static final String KEY_OS_NAME = "osname";

    public static final String KEY_SAFE_APP = "secsofts";

    /**
     * KEY_NET_TYPE:            网络类型
     * KEY_NET_STATE:           网络变更状态
     * KEY_APP_TYPE:            安装appid
     * KEY_VERSION:             PUSH SDK版本
     * KEY_PUSH_SERVICE_STATUS: 推送进程状态
     * KEY_MQTT_STATUS:         mqtt连接通道状态
     */
    public static final String KEY_NET_TYPE = "netype";

    /**
     * KEY_NET_STATE is not set by collectData.
     */
    public static final String KEY_NET_STATE = "netst";

    public static final String KEY_APP_TYPE = "apps";

    public static final String KEY_VERSION = "ver";

    /**
     * collectData stores "1" when PushService is running and "0" otherwise.
     */
    public static final String KEY_PUSH_SERVICE_STATUS = "psst";

    /**
     * collectData stores "UNAVAILABLE" when the service is not running, otherwise "1" or "0" for
     * the connection state.
     */
    public static final String KEY_MQTT_STATUS = "mqst";

    /**
     * 事件id
     */
    public static final String EVENT_BASE_INFO = "PUSH_基础信息汇报";

    /**
     * Event ids are sent as-is as the event name, so renaming one changes what the analytics side
     * receives.
     */
    public static final String EVENT_MQTT_OPEN = "PUSH_MQTT进程开启";

    public static final String EVENT_MQTT_CONNECT_SUCCESS = "PUSH_MQTT成功连接";

    public static final String EVENT_MQTT_RECEIVE_HEART_BEAT_FAIL = "PUSH_MQTT接收心跳失败";

    public static final String EVENT_MQTT_SUBSCRIBE_FAIL = "PUSH_MQTT订阅失败";

    public static final String EVENT_MQTT_MSG_ARRIVED_ACK = "PUSH_MQTT接收信息确认";

    public static final String EVENT_PUSH_SWITCH_OPEN = "PUSH_用户打开推送";

    public static final String EVENT_PUSH_SWITCH_CLOSE = "PUSH_用户关闭推送";

    public static final String EVENT_NET_DISCONNECT = "PUSH_用户网络关闭";

    /**
     * The trailing space is part of this id and is sent with it.
     */
    public static final String EVENT_NET_CHANGE = "PUSH_用户网络切换 ";

    public static final String EVENT_DUPLICATE_MESSAGE = "PUSH_重复消息";
}
