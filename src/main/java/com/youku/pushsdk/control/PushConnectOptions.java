/*
 * Paho connect options from PushConfiguration: a 300-second keep-alive, a 10-second connect
 * timeout and a persistent session (clean session off). With MQTT, a persistent session keeps
 * subscriptions and queued QoS 1 messages across reconnects.
 */
package com.youku.pushsdk.control;

import android.content.Context;

import com.youku.pushsdk.constants.PushConfiguration;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * @Class PushConnectOptions 
 * @Package com.youku.pushsdk.control 
 * @Description: 连接参数
 */
public class PushConnectOptions extends MqttConnectOptions {
    private static final String TAG = PushConnectOptions.class.getSimpleName();

    public PushConnectOptions(Context ctx) {
        setKeepAliveInterval(PushConfiguration.KEEP_ALIVE_TIME);
        setConnectionTimeout(PushConfiguration.CONNECT_TIMEOUT);
        // 是否清除原有连接会话
        setCleanSession(false);
    }

}
