/*
 * Static entry points the host app calls to control the push service. Most setters store a value
 * through PushUtil preferences and, only when it changed, send a command Intent built by CMD to
 * startService, so repeated calls with the same value do nothing. startWork() and setTestHost()
 * act only in the push service process or the app's main process, found by comparing the cached
 * process name with PushConfiguration.PUSH_SERVICE_PROCESS_NAME and the package name.
 */
package com.youku.pushsdk.control;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.youku.analytics.data.Device;
import com.youku.pushsdk.constants.BuildConfig;
import com.youku.pushsdk.constants.CMD;
import com.youku.pushsdk.constants.PushConfiguration;
import com.youku.pushsdk.constants.StatusDataKeyConstants;
import com.youku.pushsdk.util.Logger;
import com.youku.pushsdk.util.PushUtil;

public class PushManager {

	private static final String TAG = PushManager.class.getSimpleName();

	public static final String KEY_PUSH_SWITCH = "video_notifi";
	/**
	 * Cached on first use by startWork() or setTestHost(); if no running process matches this pid
	 * it stays null and is looked up again on the next call.
	 */
	public static String currentProcessName;

	/**
	 * 保活接口
	 */
	public static void startWork(Context ctx){
		if(currentProcessName==null)
		{
			currentProcessName = getCurProcessName(ctx);	
		}
		Logger.d(TAG, "pName : " + currentProcessName);
		
		if(PushConfiguration.PUSH_SERVICE_PROCESS_NAME.equals(currentProcessName) || ctx.getPackageName().equals(currentProcessName))
		{	
			// Schedules the periodic service-running check before starting the service.
			PushUtil.scheduleCheckServiceRunningTask(ctx);
			
			Logger.d(TAG, "startWork()");
			Intent i = CMD.getIntentForStart(ctx);			
			ctx.startService(i);
		}
	}

	/**
	 * 设置推送开关
	 * @param ctx
	 * @param value
	 */
	public static void setPushSwitch(Context ctx, boolean value){
		Logger.d(TAG, "value: " + value);

		// Compared against the stored value, which defaults to true, so the switch Intent goes out
		// only on a real change.
		if (getPushSwitch(ctx) != value) {
			PushUtil.setPreference(ctx, KEY_PUSH_SWITCH, value);
			Intent i = CMD.getIntentForChangeSwitch(ctx, value);
			ctx.startService(i);
		}
	}

	/**
	 * In-memory record of the host choice; setTestHost() compares against it to decide whether to
	 * switch servers.
	 */
	public static boolean isTestHost = false;

	private static boolean isFirstLaunch = true;

	public static void isFirstLaunch(boolean value){
		isFirstLaunch = value;
	}

	/**
	 * 切换测试或正式的MQTT服务器
	 * @param value true -> 测试环境
	 * 				false -> 正式环境
	 */
	public static void setTestHost(Context ctx, boolean value){
		if(currentProcessName==null)
		{
			currentProcessName = getCurProcessName(ctx);
		}
		if(PushConfiguration.PUSH_SERVICE_PROCESS_NAME.equals(currentProcessName) || ctx.getPackageName().equals(currentProcessName))
		{
			Logger.d(TAG, "setTestHost()");
			PushUtil.setDebugPreference(ctx, value);
			// While isFirstLaunch is true, only the preference and isTestHost are recorded; after
			// isFirstLaunch(false), a change such as false to true sends the server-change
			// command.
			if (!isFirstLaunch && value != isTestHost) {
				Intent i = CMD.getIntentForChangeMqttServer(ctx, value);
				ctx.startService(i);
			}
			isTestHost = value;
		}
		
	}

	/**
	 * 设置日志开关
	 * @param value true -> 打开日志
	 *              false -> 关闭日志
	 */
	public static void setDebugMode(Context ctx, boolean value){
		Logger.d(TAG, "setDebugMode(): " + value);
		boolean old = PushUtil.getLogPreference(ctx);
		// The in-process flag is updated on every call, while the preference and the service
		// command follow only a change.
		BuildConfig.LOG_SWITCH = value; //与logcat开关有关
		if (old != value) {
			PushUtil.setLogPreference(ctx, value);
			Intent i = CMD.getIntentForChangeLogSwitch(ctx, value);
			ctx.startService(i);
		}
	}

	/**
	 * 获取推送开关
	 * @param ctx
	 */
	public static boolean getPushSwitch(Context ctx){
		boolean ret = PushUtil.getPreference(ctx, KEY_PUSH_SWITCH, true);
		Logger.d(TAG, "get push swtich: " + ret);
		return ret;
	}

	public static void setPushServiceRecoverSwitch(Context ctx, boolean value) {
	}

	public static boolean getPushServiceRecoverSwitch(Context ctx) {
		return true;
	}
	
	/**
	 * 获取当前进程名
	 * 
	 * @param context
	 * @return 进程名
	 */
	private static String getCurProcessName(Context context) {

		int pid = android.os.Process.myPid();
		
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans the running processes for this pid and returns null when none matches.
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
			
			if (appProcess.pid == pid) {
				
				return appProcess.processName;
			}
		}
		
		return null;
	}
	
	public static String getToken(Context ctx) {
		// The token given to callers is the stored MQTT topic.
		return PushUtil.getMqttTopic(ctx);
	}

	/**
	 * 设置卸载优酷之后的跳转Url
	 */
	public static void setRedirectUrlForUninstallYouku(Context context, String redirectUrl){
		PushUtil.setRedirectUrlForUninstallApp(context, redirectUrl);
	}

	/**
	 * 卸载优酷之后的跳转，目前只读取参数，不做其他处理
	 * @param pid
	 */
	public static void redirectUrlForUninstallYouku(String pid){
		String guid = Device.guid;
		String ver  = StatusDataKeyConstants.PUSH_SDK_VERSION;
	}

}
