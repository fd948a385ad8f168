/*
 * An MQTT push client: connect, subscribe to several topics at once, unsubscribe one, disconnect.
 */
package com.youku.pushsdk.control;

/**
 * @Class IPushControl 
 * @Package com.youku.pushsdk.control 
 */
public interface IPushControl {
	public boolean connect();
	public boolean subscribe(String[] topic);
	public boolean unsubscribe(String topic);
	public void disConnect();
}
