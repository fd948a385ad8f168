/*
 * Runs a long-lived Android service that holds one MQTT connection, subscribes the topics of
 * client apps whose push switch is on, and forwards each arriving message as a broadcast to the
 * package registered for its topic. onStartCommand turns each start intent into a message for
 * ServiceHandler on its own thread. There, commands update the shared clients and packages maps,
 * connect through PushControl and subscribe through startPush. Analytics events go through
 * handleCollectEvent to EventHandler on a second thread, which hands them to CollectDataManager.
 * The two maps are saved as one preference string by backupData and read back by getBackupData
 * when the system restarts the service with a null intent.
 */
package com.youku.pushsdk.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.youku.pushsdk.constants.BuildConfig;
import com.youku.pushsdk.constants.CMD;
import com.youku.pushsdk.constants.PushConfiguration;
import com.youku.pushsdk.constants.PushConstants;
import com.youku.pushsdk.constants.StatusDataKeyConstants;
import com.youku.pushsdk.control.CollectDataManager;
import com.youku.pushsdk.control.CrashHandler;
import com.youku.pushsdk.control.PushCallback;
import com.youku.pushsdk.control.PushControl;
import com.youku.pushsdk.data.EventDataPackage;
import com.youku.pushsdk.db.DBHelper;
import com.youku.pushsdk.util.Device;
import com.youku.pushsdk.util.Logger;
import com.youku.pushsdk.util.PushUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class PushService extends Service {
	
	private static final String TAG = PushService.class.getSimpleName();
	/**
	 * Shared collector for event and base-info data: initialised in onCreate, released in
	 * onDestroy, and re-initialised when the broker is switched.
	 */
	private static CollectDataManager cdm = CollectDataManager.getInstance();
	/**
	 * Used only to run stopPush off the service thread once the last topic is unsubscribed; shut
	 * down in onDestroy.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	
	/**
	 * Null before the first connect, after a failed connect() and after stopPush; connect()
	 * replaces it with a new instance each time.
	 */
	private PushControl pushControl;
	private PushCallback pushCallback;
	
	/**
	 * Copies of the PushConfiguration broker settings that connect() reads; refreshed by init()
	 * and by CMD_CHANGE_MQTT_SERVER.
	 */
	private static String BROKER_IP = PushConfiguration.MQTT_SERVER;
	private static int BROKER_PORT = PushConfiguration.MQTT_SERVER_PORT;
	
	// K: topic; V: push switch state
	private Map<String, Boolean> clients = new HashMap<String, Boolean>();
	// K: topic; V: package name
	private Map<String, String> packages = new HashMap<String, String>();
	
	/**
	 * Topics the broker accepted through startPush. It is cleared on connection loss and in
	 * stopPush, and is compared against open topics to find ones that still need subscribing.
	 */
	private Set<String> subscribedTopics = new HashSet<String>();
	
	/**
	 * event_thread runs EventHandler (analytics and topic removal); service_thread runs
	 * ServiceHandler (start-intent commands), so commands are processed one at a time in arrival
	 * order.
	 */
	private HandlerThread handlerThread;
	private HandlerThread serviceThread;
	private EventHandler eventHandler;
	private ServiceHandler serviceHandler;
	
	/**
	 * MSG_WHAT tags analytics events and MSG_WHAT_REMOVE_TOPIC tags topic removal, both for
	 * EventHandler; MSG_WHAT_NOTIFY_APPS and MSG_WHAT_INTENT_NULL go to ServiceHandler next to the
	 * CMD codes.
	 */
	public static final int MSG_WHAT = 1;
	private static final int MSG_WHAT_REMOVE_TOPIC = 2;
	private static final int MSG_WHAT_NOTIFY_APPS = 3;
	private static final int MSG_WHAT_INTENT_NULL = 4;
	
	/**
	 * Network-change broadcasts in the same direction that arrive within 2000 ms of the previous
	 * one are ignored.
	 */
	private static final int MULTI_BROADCAST_INTERVAL = 2000;
	/**
	 * Static, so these timestamps survive the service being destroyed and recreated within the
	 * same process.
	 */
	private static long netSwitchOpenLastTime =0;
	private static long netSwitchCloseLastTime =0;
	
	private static long timerCollectDataLastTime =0;
	private static long timerCheckMqttStateTime = 0;
	
	/**
	 * Cleared by connectionLost and read by CMD_CHECK_MQTT_STATE to decide between a diff-only
	 * resubscribe and a full reconnect.
	 */
	public static boolean SUBSCRIBED = false;
	/**
	 * Set true by startPush, by changeConnectState(true) and by getStringTopics when any switch is
	 * on; set false when the last subscribed topic is closed. It gates event reporting and
	 * base-data collection.
	 */
	public static boolean hasSubscriber = false;
	/**
	 * True right after onCreate. The first start or restore command clears it, schedules the app
	 * notification and reports EVENT_MQTT_OPEN, so each creation does this once.
	 */
	public boolean reCreateFlag = false;

	/**
	 * Set by connectionLost so that the next state check reconnects fully even if the client
	 * reports connected; that check clears it again.
	 */
	private boolean isLost = false;
	/**
	 * Last non-null start intent; dispatchServiceMsg attaches it to each message, and the handlers
	 * read extras from msg.obj rather than from this field.
	 */
	private Intent intent;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Runs before the handler threads exist so the broker address is chosen before any command
		// can call connect().
		init();
		CrashHandler.getInstance().init();
		Logger.d(TAG, "PushService onCreate()");
		if (BROKER_IP == "mqtt-dev.push.example") {
			PushUtil.getSDFileParam();
		}
		
		reCreateFlag = true;
		
		// Both threads are started before getLooper() is called, so the handlers exist before the
		// first onStartCommand dispatches to them.
		handlerThread = new HandlerThread("event_thread");
		serviceThread = new HandlerThread("service_thread");
		handlerThread.start();
		serviceThread.start();
		
		eventHandler = new EventHandler(handlerThread.getLooper());
		serviceHandler = new ServiceHandler(serviceThread.getLooper());
		
		// ACTION_PACKAGE_REMOVED intents carry a package: URI, so the filter needs the "package"
		// data scheme to match them.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		registerReceiver(packageActionReceiver, filter);
		
		cdm.init(this);
	}
	
	/**
	 * Picks the test or the official broker from the stored debug preference, writes the choice
	 * into PushConfiguration and copies it into BROKER_IP and BROKER_PORT; it also loads the log
	 * switch.
	 */
	private void init(){
		BuildConfig.ANALYTIC_DEBUG = PushUtil.getDebugPreference(this);
		BuildConfig.LOG_SWITCH = PushUtil.getLogPreference(this);
		Logger.d(TAG,"init: debug--> "+BuildConfig.ANALYTIC_DEBUG+"log--> "+BuildConfig.LOG_SWITCH);
		if(BuildConfig.ANALYTIC_DEBUG){
			PushConfiguration.MQTT_SERVER = "mqtt-dev.push.example";
			PushConfiguration.MQTT_SERVER_PORT = PushConfiguration.TEST_MQTT_SERVER_PORT;	
		}else{
			PushConfiguration.MQTT_SERVER = PushConfiguration.OFFICIAL_MQTT_SERVER_IP;
			PushConfiguration.MQTT_SERVER_PORT = PushConfiguration.OFFICIAL_MQTT_SERVER_PORT;			
		}
		BROKER_IP = PushConfiguration.MQTT_SERVER;
		BROKER_PORT = PushConfiguration.MQTT_SERVER_PORT;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Only queues work or does trivial updates on the main thread. START_STICKY makes the system
	 * restart the service with a null intent after it is killed, and that case is routed to
	 * MSG_WHAT_INTENT_NULL to reload the backup. Actions that match no branch are ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			this.intent = intent;
			
			String action = intent.getAction();
			Logger.d(TAG, "action: " + action);
			// The cmd extra defaults to 0 and is read only for ACTION_PUSH_COMMON.
			int cmd = intent.getIntExtra("cmd", 0);
	
			if (action.equals(PushConstants.ACTION_PUSH_SERVICE)) {
				handleStartPushServiceAction();
			} else if (action.equals(PushConstants.ACTION_BASE_DATA)) {
				handleCollectDataCmd();
			} else if (action.equals(PushConstants.ACTION_PUSH_STATE)) {
				handleCheckMqttStateCmd();
			} else if (action.equals(PushConstants.ACTION_PUSH_SWITCH_CHANGE)) {
				dispatchServiceMsg(CMD.CMD_CHANGE_PUSH_SWITCH);
			} else if(action.equals(PushConstants.ACTION_NETWORK_CHANGE)) {
				dispatchServiceMsg(CMD.CMD_CHANGE_NETWORK_STATE);
			} else if(action.equals(PushConstants.ACTION_PUSH_COMMON) && cmd == CMD.CMD_CHANGE_LOG_SWITCH){
				handleChangeLogSwitch();
			}
		} else {
			dispatchServiceMsg(MSG_WHAT_INTENT_NULL);
		}
		
		return Service.START_STICKY;
	}

	/**
	 * The message object is the intent reference at dispatch time, so a later onStartCommand that
	 * replaces the field does not change extras already queued.
	 */
	private void dispatchServiceMsg(int what) {
		serviceHandler.obtainMessage(what, intent).sendToTarget();
	}
	
	/**
	 * A destroy_preserved extra means a self-restart from onDestroy. mqtt_server_change is treated
	 * as a plain start while reCreateFlag is still set (service just created), otherwise as a
	 * broker switch. Anything else is a start.
	 */
	private void handleStartPushServiceAction() {
		if (intent.hasExtra("destroy_preserved")) {
			dispatchServiceMsg(CMD.CMD_RESTORE_FROM_DESTROY);
		} else if (intent.hasExtra("mqtt_server_change")) {
			if(reCreateFlag){
				dispatchServiceMsg(CMD.CMD_START_PUSH_SERVICE);
			}else{
				dispatchServiceMsg(CMD.CMD_CHANGE_MQTT_SERVER);			
			}
		} else {
			dispatchServiceMsg(CMD.CMD_START_PUSH_SERVICE);
		}
	}
	
	/**
	 * Dispatches only if more than half the period has passed since the last dispatch; with a
	 * period of 600000 ms, requests within 300000 ms of the last accepted one are dropped. The
	 * timestamp moves only when a request is accepted.
	 */
	private void handleCollectDataCmd() {
		long current = System.currentTimeMillis();
		// A positive test period overrides the regular collection period.
		int period = PushUtil.test_check_period>0 ? PushUtil.test_check_period : PushUtil.COLLECT_DATA_PERIOD;
		if(current - timerCollectDataLastTime > period/2){
			Logger.d(TAG, "ACTION_BASE_DATA");
			timerCollectDataLastTime = current;
			dispatchServiceMsg(CMD.CMD_COLLECT_BASE_DATA);
		}
	}
	
	/**
	 * The timestamp moves on every call, accepted or not. With requests every 60 s, only the first
	 * one after a gap over 90 s dispatches, because each later diff is 60000.
	 */
	private void handleCheckMqttStateCmd() {
		long current = System.currentTimeMillis();
		long diff = current - timerCheckMqttStateTime;
		timerCheckMqttStateTime = current;
		if(diff > 90000L){
			dispatchServiceMsg(CMD.CMD_CHECK_MQTT_STATE);
		}
	}
	
	/**
	 * Applied directly on the main thread and not persisted here; init() reloads the log switch
	 * from preferences on the next creation.
	 */
	private void handleChangeLogSwitch(){
		boolean switchState = intent.getBooleanExtra("log_switch", false);
		BuildConfig.LOG_SWITCH = switchState;
		Logger.d(TAG, "log switch changed: "+switchState);
	}
	
	/**
	 * Disconnects a live connection first, then builds a fresh callback and PushControl bound to
	 * eventHandler and connects. On failure both fields are nulled, so callers' pushControl null
	 * checks treat the service as never connected.
	 */
	private boolean connect() {
		String clientId = PushUtil.getClientId(this);
		Logger.d(TAG, "connect clientId: " + clientId);
		Logger.d(TAG, "connect port: " + BROKER_PORT);
		if (pushControl != null && pushControl.isConnected()) {
			pushControl.disConnect();
		}
		pushCallback = new PushCallbackImp(this);
		pushControl = new PushControl(this, BROKER_IP, BROKER_PORT, clientId, pushCallback);
		pushControl.setEventHandler(eventHandler);
		boolean result = pushControl.connect();
		
		if (!result) {
			pushControl = null;
			pushCallback = null;
		}
		return result;
	}
	
	/**
	 * Wraps a single topic so both forms share one subscribe and bookkeeping path.
	 */
	private boolean startPush(String targetTopic) {
		return startPush(new String[] { targetTopic });
	}
	
	/**
	 * Marks hasSubscriber even when nothing gets subscribed. If the control is connected, success
	 * adds every topic to subscribedTopics and failure removes each one. If it is disconnected,
	 * one reconnect on the same control is tried and only success is recorded. A null control
	 * returns false.
	 */
	private boolean startPush(String[] topics) {
		boolean isSuccess = false;
		hasSubscriber = true;
		Logger.d(TAG, "#1: hasSubscriber = true");
		if (pushControl != null) {
			if (pushControl.isConnected()) {
				Logger.d(TAG, "start to subscribe ");
				isSuccess = pushControl.subscribe(topics);
				if (isSuccess) {
					for (int i = 0; i < topics.length; i++) {
						subscribedTopics.add(topics[i]);
					}
				} else {
					Logger.d(TAG,"startPush: subscribe failed and do not add the topic to subscribedTopics");
					for (int i = 0; i < topics.length; i++) {
						if(subscribedTopics.contains(topics[i])){
							subscribedTopics.remove(topics[i]);
						}
					}
				}
			} else {
				Logger.d(TAG, "restart state: " + pushControl.isConnected());
				if (pushControl.connect()) {
					isSuccess = pushControl.subscribe(topics);
				}
				
				if (isSuccess) {
					for (int i = 0; i < topics.length; i++) {
						subscribedTopics.add(topics[i]);
					}
				}
			}
		}
		
		return isSuccess;
	}
	
	/**
	 * Clears the set before disconnecting and drops both control and callback, so the next
	 * connect() starts from a new PushControl; every caller here passes method 0.
	 */
	private void stopPush(int method) {
		subscribedTopics.clear();
		if (pushControl != null) {
			pushControl.disConnect(method);
			pushControl = null;
			pushCallback = null;
		}
	}
	
	/**
	 * Receives connection, message and delivery callbacks from PushControl; context is the
	 * service, used to send broadcasts.
	 */
	class PushCallbackImp implements PushCallback {
		private Context context;

		public PushCallbackImp(Context ctx) {
			this.context = ctx;
		}
		
		/**
		 * Clearing SUBSCRIBED, subscribedTopics and setting isLost makes the next
		 * CMD_CHECK_MQTT_STATE take the full reconnect-and-subscribe branch. A client-timeout
		 * reason code is reported as a heartbeat failure with all known topics and apps.
		 */
		@Override
		public void connectionLost(Throwable cause) {
			SUBSCRIBED = false;
			subscribedTopics.clear();
			
			int reasonCode = ((MqttException) cause).getReasonCode() ;
			Logger.d(TAG, "connection lost code: " + reasonCode);
			Logger.d(TAG, "connection lost reason : "+((MqttException) cause).getCause());
			
			if (reasonCode == MqttException.REASON_CODE_CLIENT_TIMEOUT) {//recieve heart beat failed
				handleCollectEvent(StatusDataKeyConstants.EVENT_MQTT_RECEIVE_HEART_BEAT_FAIL, getStringTopics(clients), getStringApps(clients));
				Logger.d(TAG, "receive heart beat failed\uff01");
			}
			
			isLost = true;
		}
		
		/**
		 * Delivers the payload as ACTION_MESSAGE to the package mapped to the topic, only when
		 * that topic's switch is true; an unknown topic gives null, which Boolean.TRUE.equals
		 * treats as off. After sending, (topic, msgId) is recorded in DBHelper.
		 */
		@Override
		public void messageArrived(String topic, MqttMessage message, int msgId) throws Exception {
			StringBuilder msg = new StringBuilder();
			msg.append("topic = ").append(topic).append(" /Qos = ").append(message.getQos())
				.append(" /content = ").append(message.toString()).append(" /is retained = ")
				.append(message.isRetained()).append(" /is duplicate = ").append(message.isDuplicate());
			Logger.d(TAG, "push msg arrived: " + msg.toString());

			// For a redelivered message the DB is checked first, and it is sent only if that
			// (topic, msgId) was not recorded, so an app does not get the same message twice. The
			// app code reported is the last character of the topic, e.g. "news3" gives "3".
			if (message.isDuplicate()) {
				Logger.d(TAG, "receive duplicate message : (msgId)" + msgId);
				handleCollectEvent(StatusDataKeyConstants.EVENT_DUPLICATE_MESSAGE, topic, topic.substring(topic.length() - 1));
				boolean sent = DBHelper.getInstance().queryMessageId(topic, msgId);
				if (!sent) {
					Logger.d(TAG, "the msg has not been sent: " + msgId);
					
					boolean targetSwitchState = Boolean.TRUE.equals(clients.get(topic));
					if (targetSwitchState) {
						String targetPackage = packages.get(topic);
						Logger.d(TAG, "send push msg to target package: " + targetPackage);
						Intent intent = new Intent();
						// On API 12 and above this flag lets the broadcast reach stopped packages;
						// only the duplicate path sets it.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
							intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						}
						intent.putExtra(PushConstants.KEY_PUSH_MSG, message.getPayload());
						intent.setPackage(targetPackage);
						intent.setAction(PushConstants.ACTION_MESSAGE);
						context.sendBroadcast(intent);
						DBHelper.getInstance().insert(topic, msgId);
					}
				}
			} else {
				boolean targetSwitchState = Boolean.TRUE.equals(clients.get(topic));
				if (targetSwitchState) {
					String targetPackage = packages.get(topic);
					Logger.d(TAG, "new msg id: " + (msgId!=-1?msgId:0));
					Logger.d(TAG, "send push msg to target package: " + targetPackage);
					Intent intent = new Intent();
					intent.putExtra(PushConstants.KEY_PUSH_MSG, message.getPayload());
					intent.setPackage(targetPackage);
					intent.setAction(PushConstants.ACTION_MESSAGE);
					context.sendBroadcast(intent);
					DBHelper.getInstance().insert(topic, msgId);
				} else {
					Logger.e(TAG, "new msg arrived,but the targetSwitch = false");
				}
			}
		}
		
		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			Logger.d(TAG, "delivery completed! " + token.toString());
		}
	}
	
	/**
	 * quitSafely lets messages already due finish but drops delayed ones such as a pending
	 * MSG_WHAT_NOTIFY_APPS. After super.onDestroy the service starts itself again with an intent
	 * built from the current maps, which CMD_RESTORE_FROM_DESTROY reads back from the
	 * destroy_preserved extras.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(packageActionReceiver);
		cdm.releaseResource();
		if(pushControl!=null && pushControl.isConnected()){
			pushControl.disConnect();
		}
		handlerThread.quitSafely();
		serviceThread.quitSafely();
		executor.shutdown();
		super.onDestroy();
		Intent i = CMD.getIntentForRestoreFromDestroy(this, clients, packages);
		startService(i);
	}
	
	/**
	 * Runs on the main thread when an app is uninstalled.
	 */
	private BroadcastReceiver packageActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				// The data string has the form "package:<name>", so splitting on ":" puts the
				// package name at index 1.
				String[] removedPackage = intent.getDataString().split(":");
				Logger.d(TAG, "package is uninstalled: " + removedPackage[1]);
				if (packages.containsValue(removedPackage[1])) {
					String removedTopic = "";
					// Only the first topic mapped to the removed package is found and removed;
					// other topics of the same package stay.
					for (Map.Entry<String, String> entry : packages.entrySet()) {
						if (entry.getValue().equals(removedPackage[1])) {
							removedTopic = entry.getKey();
							break;
						}
					}
					clients.remove(removedTopic);
					packages.remove(removedTopic);
					backupData();
					// Unsubscribing is done on the event thread, and only for topics the broker
					// currently has.
					if (subscribedTopics.contains(removedTopic)) {
						eventHandler.obtainMessage(MSG_WHAT_REMOVE_TOPIC, removedTopic).sendToTarget();
					}
				}
			}
		}
	};
	
	
	// stored as "topic=state/package", comma separated
	private void backupData() {
		// Example output: clients {a=true, b=false} with packages {a=pkgA, b=pkgB} gives
		// "a=true/pkgA,b=false/pkgB" (HashMap order). A topic missing from packages is written
		// with "null" as its package. getBackupData parses this format.
		StringBuilder sb = new StringBuilder();
		String topic = null;
		String pkg = null;
		for (Map.Entry<String, Boolean> entry : clients.entrySet()) {
			topic = entry.getKey();
			pkg = packages.get(topic);
			if (topic == null) {
				continue;
			}
			sb.append(topic).append("=").append(entry.getValue()).append("/")
					.append(pkg).append(",");
		}
		if (sb.length() > 0) {
			// Drops the trailing comma left by the loop.
			sb.deleteCharAt(sb.length() - 1);
		}
		Logger.d(TAG, "backup data : " + sb.toString());
		PushUtil.setBackupPreference(this, "backup_clients_pkg", sb.toString());
	}
	
	/**
	 * Builds analytics event packages and performs topic unsubscription on event_thread.
	 */
	class EventHandler extends Handler {

		public EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			
			String obj = (String) msg.obj;
			
			// Without a subscriber only switch open/close and MQTT-open events pass; every other
			// message, including MSG_WHAT_REMOVE_TOPIC whose obj is a topic, is dropped here.
			if (!hasSubscriber) {
				if (obj.equals(StatusDataKeyConstants.EVENT_PUSH_SWITCH_CLOSE)
						|| obj.equals(StatusDataKeyConstants.EVENT_PUSH_SWITCH_OPEN)
						|| obj.equals(StatusDataKeyConstants.EVENT_MQTT_OPEN)) {
					
				} else {
					Logger.d(TAG, "hasSubscriber = false");
					return;
				}
			} 
			
			String event = null;
			switch (msg.what) {
			case MSG_WHAT:
				event = obj;
				
				// reget eventTopics
				String eventTopics = null;
				String eventApps = null;
				// For MQTT-open and connect-success events the topic and app lists are rebuilt
				// from clients at handling time, so such events sent without a bundle still carry
				// them. Other events use the bundle from handleCollectEvent, and missing keys
				// yield null.
				if (event.equals(StatusDataKeyConstants.EVENT_MQTT_OPEN)
						|| event.equals(StatusDataKeyConstants.EVENT_MQTT_CONNECT_SUCCESS)) {
					eventTopics = getStringTopics(clients);
					eventApps = getStringApps(clients);
				} else {
					Bundle data = msg.getData();
					eventTopics = data.getString("event_topics");
					eventApps = data.getString("event_apps");
				}
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(StatusDataKeyConstants.KEY_TOKEN, eventTopics);
				map.put(StatusDataKeyConstants.KEY_APP_TYPE, eventApps);
				map.put(StatusDataKeyConstants.KEY_VERSION, StatusDataKeyConstants.PUSH_SDK_VERSION);

				// Network type is attached only to network-change events.
				if (StatusDataKeyConstants.EVENT_NET_CHANGE.equals(event)) {
					String netype = PushUtil.getNetworkType(PushService.this);
					map.put(StatusDataKeyConstants.KEY_NET_TYPE, netype);
				}

				Logger.d(TAG, "event triggerred: " + event);
				EventDataPackage eventPackage = new EventDataPackage(event, map);
				cdm.send(eventPackage);
				break;
				
			// Unsubscribes first and then drops the topic from the set so the state check will not
			// treat it as missing.
			case MSG_WHAT_REMOVE_TOPIC:
				String removedTopic = (String) msg.obj;
				Logger.d(TAG, removedTopic + " is uninstalled, so unsubscribe the topic");
				pushControl.unsubscribe(removedTopic);
				subscribedTopics.remove(removedTopic);
				break;
				
			default:
				
				break;
			}
		}
		
	}
	
	/**
	 * Runs every start-intent command serially on service_thread; each case reads its extras from
	 * the intent carried in msg.obj.
	 */
	class ServiceHandler extends Handler {
		
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			Intent intent = (Intent) msg.obj;
			switch (msg.what) {
			
			// Registers the topic with its switch (default true) and package even if the topic is
			// null, then backs up. Subscription happens only with network, switch on and topic not
			// yet subscribed; it connects when needed and subscribes only if the connection is up
			// afterwards.
			case CMD.CMD_START_PUSH_SERVICE:
				Logger.d(TAG, "CMD_START_PUSH_SERVICE");
				boolean switchState = intent.getBooleanExtra("video_notifi", true);
				String targetTopic = intent.getStringExtra("topic");
				String packageName = intent.getStringExtra("package_name");
				clients.put(targetTopic, switchState);
				packages.put(targetTopic, packageName);
				
				Logger.d(TAG, "reCreateFlag = " + reCreateFlag);
				if(reCreateFlag){
					reCreateFlag = false;
					// The notify broadcast is delayed 5000 ms after the first start following
					// creation.
					serviceHandler.sendEmptyMessageDelayed(MSG_WHAT_NOTIFY_APPS, 5000);
					handleCollectEvent(StatusDataKeyConstants.EVENT_MQTT_OPEN, getStringTopics(clients), getStringApps(clients));
				}
				
				backupData();
				Logger.d(TAG, "subscribed set: " + clients.toString());
				Logger.d(TAG, "packages set: " + packages.toString());
				
				if (Device.hasNetWork(PushService.this) && switchState && !subscribedTopics.contains(targetTopic)) {
					Logger.d(TAG, "to subscribe topic: " + targetTopic);
					if (pushControl == null || (pushControl != null && !pushControl.isConnected())) {
						connect();
					}
					if (pushControl != null && pushControl.isConnected()) {
						startPush(targetTopic);
					} else {
						Logger.d(TAG, "disconnected state now");
					}
				}
				break;
				
			// Records the new switch and package, reports open or close with the topic's last
			// character as app code, then subscribes or unsubscribes through changeConnectState
			// before backing up.
			case CMD.CMD_CHANGE_PUSH_SWITCH:
				Logger.d(TAG, "CMD_CHANGE_PUSH_SWITCH");
				boolean switchState2 = intent.getBooleanExtra("video_notifi", true);
				String targetTopic2 = intent.getStringExtra("topic");
				String targetPackage = intent.getStringExtra("package_name");
				Logger.d(TAG, "push switch changed : " + switchState2 + " target: " + targetTopic2);
				clients.put(targetTopic2, switchState2);
				packages.put(targetTopic2, targetPackage);
				if (switchState2) {
					handleCollectEvent(StatusDataKeyConstants.EVENT_PUSH_SWITCH_OPEN, targetTopic2, targetTopic2.substring(targetTopic2.length() - 1));
				} else {
					handleCollectEvent(StatusDataKeyConstants.EVENT_PUSH_SWITCH_CLOSE, targetTopic2, targetTopic2.substring(targetTopic2.length() - 1));
				}
				changeConnectState(targetTopic2, switchState2);
				Logger.d(TAG, "switch state changed, and backup data");
				backupData();
				break;
				
			// Selects the test or official broker, re-creates the collector so it picks up the new
			// configuration, then reconnects all open topics to the new broker through
			// shiftMqttServer.
			case CMD.CMD_CHANGE_MQTT_SERVER:
				boolean isTestHost = intent.getBooleanExtra("isTestHost", false);
				Logger.d(TAG, "CMD_CHANGE_MQTT_SERVER: " + isTestHost);
				if(isTestHost){
					PushConfiguration.MQTT_SERVER = "mqtt-dev.push.example";
					PushConfiguration.MQTT_SERVER_PORT = PushConfiguration.TEST_MQTT_SERVER_PORT;
				}else{
					PushConfiguration.MQTT_SERVER = PushConfiguration.OFFICIAL_MQTT_SERVER_IP;
					PushConfiguration.MQTT_SERVER_PORT = PushConfiguration.OFFICIAL_MQTT_SERVER_PORT;					
				}
				BuildConfig.ANALYTIC_DEBUG = isTestHost;
				BROKER_IP = PushConfiguration.MQTT_SERVER;
				BROKER_PORT = PushConfiguration.MQTT_SERVER_PORT;
				
				cdm.releaseResource();
				cdm.init(PushService.this);
				shiftMqttServer();
				break;
				
			case CMD.CMD_COLLECT_BASE_DATA:
				Logger.d(TAG, "CMD_COLLECT_BASE_DATA");
				if (hasSubscriber) {
					// Reports disconnected when no PushControl exists.
					boolean isConn = pushControl == null ? false : pushControl.isConnected();
					cdm.collectBaseInfo(isConn, getStringTopics(clients), getStringApps(clients));
				} else {
					Logger.d(TAG, "collect base info,but hasSubscribe = false");
				}
				break;

			// With a control and network: if disconnected, reconnect and subscribe all open
			// topics; if connected and still subscribed and not lost, subscribe only open topics
			// missing from the set; otherwise reconnect fully. With no control but network it
			// connects and subscribes. Without network nothing happens.
			case CMD.CMD_CHECK_MQTT_STATE:
				Logger.d(TAG, "CMD_CHECK_MQTT_STATE");
				if (pushControl != null && Device.hasNetWork(PushService.this)) {
					String[] results = getStringArrayTopicsPattern(clients);
					if (!pushControl.isConnected()) {
						if (results.length > 0) {
							Logger.d(TAG, "MQTT is not connected,so reconnecting...");
							if (connect()) {
								startPush(results);
							}
						} else {
							Logger.d(TAG, "MQTT is not connected, and there is no subscriber recently");
						}
					} else if (pushControl.isConnected()) {
						Logger.d(TAG, "isLost = " + isLost);
						if (SUBSCRIBED && !isLost) {
							Logger.d(TAG, "PushService.SUBSCRIBED = true");
							Logger.d(TAG, "all open state topics: " + PushUtil.printStringArray(results));
							Logger.d(TAG, "subscribed topics: " + subscribedTopics);
							// Example: open topics [a, b, c] and subscribed {a} fill the array
							// with b and c, j becomes 2, and copyOf trims it to [b, c].
							String[] diffTopics = new String[results.length];
							short j = 0;
							for (int i = 0; i < results.length; i++) {
								if (!subscribedTopics.contains(results[i])) {
									diffTopics[j++] = results[i];
								}
							}
							diffTopics = Arrays.copyOf(diffTopics, j);
							Logger.d(TAG, "diff topics: " + PushUtil.printStringArray(diffTopics));

							// if loss some topic,subscribe diff topics
							if (diffTopics.length > 0) {
								Logger.d(TAG, "subscribe diff topics");
								startPush(diffTopics);
							}
						} else {
							isLost = false;
							Logger.d(TAG, "PushService.SUBSCRIBED = false");
							if (results.length > 0) {
								Logger.d(TAG, "MQTT is not connected,so reconnecting...");
								if (connect()) {
									startPush(results);
								}
							} else {
								Logger.d(TAG, "MQTT is not connected, and there is no subscriber recently");
							}
						}
					}
				} else if(pushControl==null && Device.hasNetWork(PushService.this)){
					Logger.d(TAG,"pushControl = null,so connect,subscribe");
					String[] tempTopics = getStringArrayTopicsPattern(clients);
					if(connect()){
						startPush(tempTopics);
					}else{
						Logger.d(TAG, "connect failed!(ACTION_PUSH_STATE)");
					}
				}
				break;

			// Each direction keeps its own timestamp, which moves on every broadcast. Broadcasts
			// at 0, 1500 and 3000 ms give diffs of 1500 for the second and third, so only the
			// first is handled.
			case CMD.CMD_CHANGE_NETWORK_STATE:
				Logger.d(TAG, "CMD_CHANGE_NETWORK_STATE");
				boolean netSwitch = intent.getBooleanExtra("network_switch", true);
				if (netSwitch) {
					long current = System.currentTimeMillis();
					long diff =current - netSwitchOpenLastTime;
					netSwitchOpenLastTime = current;
					Logger.d(TAG, "current - netSwitchOpenLastTime = "+diff);
					if(diff > MULTI_BROADCAST_INTERVAL){
						Logger.d(TAG, "ACTION_NETWORK_CHANGE");
						Logger.d(TAG, "network is available");
						handleCollectEvent(StatusDataKeyConstants.EVENT_NET_CHANGE, getStringTopics(clients), getStringApps(clients));
						String[] results = getStringArrayTopicsPattern(clients);
						if (results.length > 0) {
							// connect() drops any live connection first, so a network-up broadcast
							// always rebuilds the connection before subscribing all open topics.
							if (connect()) {
								startPush(results);
							}else{
								Logger.d(TAG, "connect failed(EVENT_NET_CHANGE)");
							}
						}
					}
				} else {
					long current = System.currentTimeMillis();
					long diff = current - netSwitchCloseLastTime;
					netSwitchCloseLastTime = current;
					Logger.d(TAG, "current - netSwitchCloseLastTime = "+diff);
					if(diff > MULTI_BROADCAST_INTERVAL){
						Logger.d(TAG, "ACTION_NETWORK_CHANGE");
						Logger.d(TAG, "network is closed");
						handleCollectEvent(StatusDataKeyConstants.EVENT_NET_DISCONNECT, getStringTopics(clients), getStringApps(clients));
						// Disconnects but keeps the PushControl instance, so later checks take the
						// not-connected branch instead of the null one.
						if (pushControl != null) {
							pushControl.disConnect();
						}
					}
				}
				break;
				
			// Replaces both maps with the serialized copies from the self-restart intent, then
			// does the same first-creation steps as a start and subscribes every open topic when
			// the network is up.
			case CMD.CMD_RESTORE_FROM_DESTROY:
				Logger.d(TAG, "CMD_RESTORE_FROM_DESTROY");
				clients = (Map<String, Boolean>) intent.getSerializableExtra("destroy_preserved_clients");
				packages = (Map<String, String>) intent.getSerializableExtra("destroy_preserved_packages");
				Logger.d(TAG, "clients from destroy: " + clients);
				Logger.d(TAG, "reCreateFlag = " + reCreateFlag);
				if(reCreateFlag){
					reCreateFlag = false;
					serviceHandler.sendEmptyMessageDelayed(MSG_WHAT_NOTIFY_APPS, 5000);
					handleCollectEvent(StatusDataKeyConstants.EVENT_MQTT_OPEN, getStringTopics(clients), getStringApps(clients));
				}
				String[] tempTopics = getStringArrayTopicsPattern(clients);
				if (Device.hasNetWork(PushService.this) && tempTopics.length > 0) {
					if (pushControl == null || (pushControl != null && !pushControl.isConnected())) {
						connect();
					}
					if (pushControl != null && pushControl.isConnected()) {
						startPush(tempTopics);
					}
				}
				break;
				
			// Broadcasts the package list as one string in AbstractCollection.toString form, e.g.
			// "[pkgA, pkgB]".
			case MSG_WHAT_NOTIFY_APPS:
				Logger.d(TAG, "service handler: MSG_WHAT_NOTIFY_APPS");
				Intent it = new Intent();
				it.setAction(PushConstants.ACTION_ALARM_DATA_COLLECT);
				it.putExtra("from_push_service", true);
				Logger.d(TAG, "service handler: packages-> "+packages.values().toString());
				it.putExtra("subscribed_packages", packages.values().toString());
				sendBroadcast(it);
				break; 
				
			// Merges the saved backup into the current maps with put, without clearing them, then
			// connects and subscribes every open topic if the network is up.
			case MSG_WHAT_INTENT_NULL:
				Logger.d(TAG, "MSG_WHAT_INTENT_NULL");
				getBackupData();
				Logger.d(TAG, "auto restart service action");
				String[] tmpTopics = getStringArrayTopicsPattern(clients);
				if (Device.hasNetWork(PushService.this) && tmpTopics.length > 0) {		
					if(connect()){
						startPush(tmpTopics);
					}else{
						Logger.d(TAG, "intent = null,connect failed, so will not subscribe");
					}
				}
				break;
			default:
				
				break;
			}
		}
	}

	/**
	 * Besides joining the keys, sets hasSubscriber to true when any switch is on. Example:
	 * {a=true, b=false} gives "a,b" in HashMap order; an empty map gives "".
	 */
	private String getStringTopics(Map<String, Boolean> clts) {
		Logger.d(TAG, "getStringTopics(): " + clts);
		StringBuilder sb = new StringBuilder();
		
		if(clts.values().contains(true)){
			Logger.d(TAG, "clients has open state app");
			hasSubscriber = true;
		}
		
		for (Map.Entry<String, Boolean> entry : clts.entrySet()) {
			if (entry.getKey() != null){
				sb.append(entry.getKey()).append(",");
			}
		}
		String topics;
		if (sb.length() > 0) {
			topics = sb.substring(0, sb.length() - 1);
		} else {
			topics = sb.toString();
		}
		
		return topics;
	}
	
	/**
	 * Takes the last character of each topic as its app code; {"news1", "sport2"} gives "1,2".
	 */
	private String getStringApps(Map<String, Boolean> clts) {
		Logger.d(TAG, "getStringApps(): " + clts);
		StringBuilder sb = new StringBuilder();
		
		for (Map.Entry<String, Boolean> entry : clts.entrySet()) {
			String tmp = entry.getKey();
			sb.append(tmp.substring(tmp.length() -1)).append(",");
		}
		
		String apps;
		if (sb.length() > 0) {
			apps = sb.substring(0, sb.length() - 1);
		} else {
			apps = sb.toString();
		}
		
		return apps;

	}
	
	//发送事件埋点的数据
	private void handleCollectEvent(String event, String topics, String apps) {
		// Applies the same gate as EventHandler: without a subscriber only switch open/close and
		// MQTT-open events are queued. The bundle keys match the ones EventHandler reads.
		Logger.d(TAG, "handleCollectEvent() : hasSubscriber = " + hasSubscriber);
		if (!hasSubscriber && !StatusDataKeyConstants.EVENT_PUSH_SWITCH_OPEN.equals(event)
				&& !StatusDataKeyConstants.EVENT_PUSH_SWITCH_CLOSE.equals(event)
				&& !StatusDataKeyConstants.EVENT_MQTT_OPEN.equals(event)) {
			Logger.d(TAG, "handle collect event,but hasSubscriber = false");
			return;
		}

		Bundle data = new Bundle();
		data.putString("event_topics", topics);
		data.putString("event_apps", apps);

		Message msg = new Message();
		msg.what = MSG_WHAT;
		msg.obj = event;
		msg.setData(data);
		eventHandler.sendMessage(msg);
	}
	
	/**
	 * Opening marks a subscriber and subscribes, connecting first if needed; without network
	 * nothing is subscribed. Closing unsubscribes only while connected with network. If no
	 * subscribed topic remains, the connection is stopped on the executor, off the service thread.
	 * With no control, closing does nothing.
	 */
	private void changeConnectState(String targetTopic, boolean value) {
		Logger.d(TAG, "func: changeConnectState");
		if (value) {
			hasSubscriber = true;
			Logger.d(TAG, "#2: hasSubscriber = true");
			if (Device.hasNetWork(PushService.this)) {
				if (pushControl == null || (pushControl != null && !pushControl.isConnected())) {
					Logger.d(TAG, "open connection when open push switch");
					if(connect()){
						startPush(targetTopic);
					}else{
						Logger.d(TAG, "connect failed, so will not subscribe");
					}
				} else if (pushControl != null && pushControl.isConnected()) {
					startPush(targetTopic);
				}
			} else {
				Logger.d(TAG, "network is not available");
			}
		} else {
			if (pushControl != null) {
				if (Device.hasNetWork(PushService.this)) {
					if (pushControl.isConnected() && pushControl.unsubscribe(targetTopic)) {
						Logger.d(TAG, "remove topic from set: " + targetTopic);
						
						subscribedTopics.remove(targetTopic);
					}
				}
				if (subscribedTopics.isEmpty()) {
					hasSubscriber = false;
					Logger.d(TAG, "#3: hasSubscriber = false");
					executor.execute(new Runnable() {
						@Override
						public void run() {
							stopPush(0);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Two passes over the same unchanged map, one to size and one to fill, so both see the same
	 * order. Example: {a=true, b=false, c=true} gives [a, c] in HashMap order.
	 */
	private String[] getStringArrayTopicsPattern(Map<String, Boolean> clts) {
		int count = 0;
		for (Map.Entry<String, Boolean> entry : clts.entrySet()) {
			if (entry.getValue()) {
				count++;
			}
		}

		String[] results = new String[count];
		int i = 0;
		for (Map.Entry<String, Boolean> entry : clts.entrySet()) {
			if (entry.getValue())
				results[i++] = entry.getKey();
		}

		return results;
	}
	
	/**
	 * Without network nothing is changed and the existing connection stays as it is. Otherwise
	 * stopPush clears the subscribed set and drops the control, and connect() uses the freshly
	 * updated BROKER_IP and BROKER_PORT.
	 */
	private void shiftMqttServer() {
		if (Device.hasNetWork(this)) {
			Logger.d(TAG, "start to stop push");
			stopPush(0);
			String[] results = getStringArrayTopicsPattern(clients);
			Logger.d(TAG, "start new connection");
			if(connect()){
				startPush(results);			
			}
		}
	}
	
	/**
	 * Parses the backupData format back into the maps. Example: "a=true/pkgA,b=false/pkgB"
	 * restores a as on and b as off. An empty stored string splits to one empty item, which fails
	 * the length check and is skipped.
	 */
	private void getBackupData() {
		String data = PushUtil.getBackupPreference(this, "backup_clients_pkg",
				"");
		String[] items = data.split(",");
		for (int i = 0; i < items.length; i++) {
			String[] item = items[i].split("=");
			// skip empty or malformed entries
			if (item.length < 2) {
				continue;
			}
			String topic = item[0];
			// Only the first two parts after splitting on "/" are used, so "true/p/x" gives status
			// "true" and package "p".
			String[] subItem = item[1].split("/");
			if (subItem.length < 2) {
				continue;
			}
			String status = subItem[0];
			String pkg = subItem[1];
			packages.put(topic, pkg);

			// Any status other than the exact text "true" is stored as off.
			if (status.equals("true")) {
				clients.put(topic, true);
			} else {
				clients.put(topic, false);
			}
		}
		Logger.d(TAG, "loaded backup topics set: " + clients);
		Logger.d(TAG, "loaded backup Packages set: " + packages);
	}

}
