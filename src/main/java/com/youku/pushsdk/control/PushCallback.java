/*
 * Extends Paho's MqttCallback so implementers also get the message id. The default two-argument
 * messageArrived forwards to the three-argument one with message.getId().
 */
package com.youku.pushsdk.control;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * @Class PushCallback 
 * @Package com.youku.pushsdk.control 
 */
public interface PushCallback extends MqttCallback{
    
    void messageArrived(String topic, MqttMessage message, int msgId) throws Exception;

    @Override
    default void messageArrived(String topic, MqttMessage message) throws Exception {
        messageArrived(topic, message, message.getId());
    }
}
