/*
 * Intent action strings for PushService commands and alarms, plus the extra key for pushed message
 * content. One action can serve several commands: CMD uses ACTION_PUSH_SERVICE for start, restore
 * and server change, so the "cmd" extra decides.
 */
package com.youku.pushsdk.constants;

/**
 * @Class PushConstants 
 * @Package com.youku.pushsdk.constants 
 * @Description: 常量数据
 */
public class PushConstants {

    /**
     * Extra key under which pushed message content travels.
     */
    public static final String KEY_PUSH_MSG = "push_msg_content";

    public static final String ACTION_MESSAGE = "com.youku.android.pushsdk.action.MESSAGE";

    public static final String ACTION_PUSH_SERVICE = "com.youku.pushsdk.pushservice.START_PUSH_SERVICE";

    public static final String ACTION_PUSH_COMMON = "com.youku.pushsdk.pushservice.COMMON_ACTION";

    public static final String ACTION_BASE_DATA = "com.youku.pushsdk.pushservice.BASE_DATA";

    public static final String ACTION_PUSH_STATE = "com.youku.pushsdk.pushservice.PUSH_STATE";

    public static final String ACTION_PUSH_SWITCH_CHANGE = "com.youku.pushsdk.pushservice.ACTION_PUSH_SWITCH_CHANGE";

    public static final String ACTION_NETWORK_CHANGE = "com.youku.pushsdk.pushservice.ACTION_NET_CHANGE";

    /**
     * Alarm actions, kept apart from the command actions above.
     */
    public static final String ACTION_ALARM_TICK = "com.youku.pushsdk.pushservice.ALARM_TICK";

    public static final String ACTION_ALARM_DATA_COLLECT = "com.youku.pushsdk.pushservice.ALARM_DATA_COLLECT";
}
