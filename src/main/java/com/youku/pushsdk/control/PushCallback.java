package com.youku.pushsdk.control;

import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * @Class PushCallback 
 * @Package com.youku.pushsdk.control 
 */
public interface PushCallback extends MqttCallback{
    
}
