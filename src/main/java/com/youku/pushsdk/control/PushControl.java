/*
 * Wraps one Paho MqttClient for the push service. The constructor builds a tcp broker URL and
 * stores the client id, callback and default connection options. connect() creates a client with
 * in-memory persistence, attaches the callback and connects. subscribe() and unsubscribe() then
 * act on that client, and disConnect() disconnects and closes it. The connSuccessful flag is set
 * by connect() and cleared by disConnect(), and it gates subscribe(). Status events go to the
 * Handler given by setEventHandler(), which must be set before a connect succeeds or a subscribe
 * fails, since both paths post to it.
 */
package com.youku.pushsdk.control;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.youku.pushsdk.constants.PushConfiguration;
import com.youku.pushsdk.constants.StatusDataKeyConstants;
import com.youku.pushsdk.service.PushService;
import com.youku.pushsdk.util.Logger;

import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class PushControl implements IPushControl{
	
	private static final String TAG = PushControl.class.getSimpleName();
	private String clientId;
	private MqttClient mqttClient;
	private final String server;
	/**
	 * Set only when connect() returns without an exception; subscribe() returns false while it is
	 * false, but unsubscribe() does not check it.
	 */
	private boolean connSuccessful = false;
	private PushCallback pushCallBack;
	
	/**
	 * 连接mqtt服务器的参数设置
	 */
	private PushConnectOptions connOptions;
	
	
	/**
	 * 设置mqtt连接等待时间
	 */
	private static final int TIME_OUT = 2000;
	
	/**
	 * 与外界沟通的handler
	 */
	private Handler eventHandler;
	
	public PushControl(Context context, String host, int port, String clientId,
			PushCallback callback) {

		// The int port becomes text (1883 becomes "1883"), so both constructors build the same
		// URL.
		this(context, host, String.valueOf(port), clientId, callback);
	}

	public PushControl(Context context, String host, String port, String clientId,
			PushCallback callback) {

		Logger.e(TAG,"PushManager initial constructor");

		server = getBrokerUrl(host, port);
		this.clientId = clientId;
		pushCallBack = callback;
		
		// Default options built from the context; setPushConnectOptions() can replace them before
		// the next connect().
		connOptions = new PushConnectOptions(context);
	}
	
	public void setPushConnectOptions(PushConnectOptions connOptions){
		
		this.connOptions = connOptions;
	}
	
	@Override
	public void disConnect(){
		
		disConnect(TIME_OUT);
	}
	
	/** stop mqtt protocol stack. */
	public void disConnect(int timeout) {

		Logger.d(TAG,"PushManager: stop push work...");
		try {

			// Requires connect() to have created a client first.
			mqttClient.disconnect(timeout);
			mqttClient.close();
		} catch (MqttException e) {

			Logger.e(TAG,"PushManager: stop push work failed!");
			if (e.getReasonCode() == MqttException.REASON_CODE_CLIENT_TIMEOUT) {
				Logger.d(TAG,"disconnect timeout ");
			}

			e.printStackTrace();
		}

		// Cleared even when disconnecting threw, so subscribe() returns false after any
		// disConnect() call.
		connSuccessful = false;

		Logger.d(TAG,"PushManager: stop push work done");
	}
	
	/**
	 * 拼接mqtt服务器地址
	 * 格式是: tcp://localhost:1883
	 * @param server
	 * @param port
	 * @return
	 */
	private String getBrokerUrl(String server, String port){
		
		return "tcp://" + server + ":" + port;
	}
	
	public boolean isConnected() {

		if (mqttClient == null)
			throw new NullPointerException("mqttClient is null in isConnected()");
		return mqttClient.isConnected();
	}

	/**
	 * 连接推送服务器，如果已经连接或者connect成功，返回true,失败返回false
	 */
	@Override
	public boolean connect() {

		Logger.d(TAG, "connect mqtt server");

		if (server.equals("") || clientId.equals("")) {

			Logger.d(TAG, "PushManager initial failed");
			return false;
		}
		
		// A client that is still connected is reused, and the current connSuccessful is returned;
		// otherwise a new client replaces the reference.
		if(null == mqttClient || !mqttClient.isConnected()){
			
			try {

				mqttClient = new MqttClient(server, clientId,
						new MemoryPersistence());
				mqttClient.setCallback(pushCallBack);
				// Bounds later blocking calls to TIME_OUT ms; a timeout surfaces as an
				// MqttException with REASON_CODE_CLIENT_TIMEOUT.
				mqttClient.setTimeToWait(TIME_OUT);
			} catch (MqttException e) {

				e.printStackTrace();
				// A failure to build the client returns false without changing connSuccessful.
				return false;
			}

			try {

				mqttClient.connect(connOptions);
				Logger.d(TAG, "MQTT connect successfully!");
				connSuccessful = true;

				// Posts EVENT_MQTT_CONNECT_SUCCESS as msg.obj with what set to
				// PushService.MSG_WHAT.
				eventHandler.obtainMessage(PushService.MSG_WHAT,StatusDataKeyConstants.EVENT_MQTT_CONNECT_SUCCESS).sendToTarget();

			} catch (MqttSecurityException e) {

				// Security failures are caught separately but handled like any other failure, so
				// the method returns false.
				connSuccessful = false;
				Logger.d(TAG,"connect server MqttSecurityException: " + e.toString());
				e.printStackTrace();

			} catch (MqttException e) {

				connSuccessful = false;
				Logger.d(TAG,"connect server MqttException: " + e.toString());
				if (e.getReasonCode() == MqttException.REASON_CODE_CLIENT_TIMEOUT) {
					Logger.d(TAG,"connect timeout ");
				}
				e.printStackTrace();
			}
		}

		return connSuccessful;
	}
	

	/**
	 *  订阅一个topic,如果没有连接mqtt,什么也不做
	 * @param topic 支持单个或者多个topic的订阅
	 * @return 订阅成功返回true，否则false
	 */
	@Override
	public boolean subscribe(String topic[]) {
		
		boolean flag = false;
		Logger.d(TAG, "subcribe : " + Arrays.asList(topic));
		
		if (mqttClient == null || (!connSuccessful))
			return flag;

		try {
			
			// Every topic gets the same QoS, so two topics give an array holding two copies of
			// PushConfiguration.QoS.
			int[] qos = new int[topic.length];
			for(int i = 0; i < qos.length; i++){
				qos[i] = PushConfiguration.QoS;
			}
			mqttClient.subscribe(topic, qos);
			flag = true;
			// Static flag on PushService that records the outcome of the latest subscribe attempt.
			PushService.SUBSCRIBED = true;
			Logger.d(TAG,"set PushService.SUBSCRIBED = true");
		} catch (MqttException e) {
			PushService.SUBSCRIBED = false;
			Logger.d(TAG,"set PushService.SUBSCRIBED = false");
			
			Message msg = new Message();
			msg.what = PushService.MSG_WHAT;
			msg.obj = StatusDataKeyConstants.EVENT_MQTT_SUBSCRIBE_FAIL;
			//添加event_topics字段
			Bundle bundle = new Bundle();
			Logger.d(TAG,"subscribe failed topics ");
			// The failure event is sent only when the first topic is non-empty; an empty array
			// only sets SUBSCRIBED to false and returns false.
			if(topic.length != 0 && topic[0].length() > 0) {
				if(topic.length == 1) {
					bundle.putString("event_topics", topic[0]);
					// event_apps holds the last character of each topic, so a single topic "abc3"
					// gives "3".
					bundle.putString("event_apps", topic[0].substring(topic[0].length() - 1));					
				} else {
					StringBuilder tpBuffer = new StringBuilder();
					StringBuilder appBuffer = new StringBuilder();
					for(int i = 0; i < topic.length; i++) {
						tpBuffer.append(topic[i]);
						tpBuffer.append(",");
						// For topics {"ab1","cd2"} the builders become "ab1,cd2," and "1,2,", and
						// the trailing comma is cut off below.
						appBuffer.append(topic[i].substring(topic[i].length() - 1));
						appBuffer.append(",");
					}
					bundle.putString("event_topics", tpBuffer.substring(0, tpBuffer.length() - 1));
					bundle.putString("event_apps", appBuffer.substring(0, appBuffer.length() - 1));
				}
				msg.setData(bundle);
				eventHandler.sendMessage(msg);
				
				Logger.d(TAG, "subcribe failed : " + e.getReasonCode() + ": " + e.getMessage());
				e.printStackTrace();
			}
		}

		return flag;
	}
	
	/**
	 *  取消订阅一个topic,如果mqttClient为空,什么也不做
	 * @param topic 要取消订阅的topic
	 * @return 取消订阅成功返回true，否则false
	 */
	@Override
	public boolean unsubscribe(String topic) {

		boolean flag = false;
		Logger.d(TAG, "unsubcribe : " + topic);

		// Any MqttException, including one from a client that is not connected, is caught and
		// yields false.
		if(mqttClient == null)
			return flag;

		try {

			mqttClient.unsubscribe(topic);
			flag = true;
			Logger.d(TAG, "unscribe successfully!");
		} catch (MqttException e) {

			Logger.d(TAG, "unsubscribe failed : " + e.getReasonCode() + ": " + e.getMessage());

			if (e.getReasonCode() == MqttException.REASON_CODE_CLIENT_TIMEOUT) {
				Logger.d(TAG, "unsubscribe timeout ,close connect");
			}

			e.printStackTrace();
		}

		return flag;
	}

	/**
	 * 设置事件通知handler
	 * @param handler
	 */
	public void setEventHandler(Handler handler) {
		
		// Set this before connect() and before any subscribe() that might fail, since both post to
		// this handler.
		eventHandler = handler;
	}
}
