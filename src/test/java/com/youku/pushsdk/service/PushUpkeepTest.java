package com.youku.pushsdk.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.youku.pushsdk.PushTestBase;
import com.youku.pushsdk.constants.BuildConfig;
import com.youku.pushsdk.constants.CMD;
import com.youku.pushsdk.constants.StatusDataKeyConstants;
import com.youku.pushsdk.control.PushManager;
import com.youku.pushsdk.util.PushUtil;

import java.lang.reflect.Field;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class PushUpkeepTest extends PushTestBase {

    /** A check alarm, with the time of the last check cleared so that it is not dropped. */
    private void check() throws Exception {
        Field lastCheck = PushService.class.getDeclaredField("timerCheckMqttStateTime");
        lastCheck.setAccessible(true);
        lastCheck.setLong(null, 0);
        app.startService(CMD.getIntentForCheckMqttState(app));
        serve();
    }

    private void restartBroker() throws Exception {
        broker.stopServer();
        broker = startBroker(8080);
        await("connection lost", () -> !PushService.SUBSCRIBED);
    }

    private void setNetwork(NetworkInfo network) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
    }

    private String backup() {
        return PushUtil.getBackupPreference(app, "backup_clients_pkg", "");
    }

    @Test
    public void checkReconnectsAfterTheConnectionIsLostAndDropsChecksUnder90sApart() throws Exception {
        startSubscribed();
        restartBroker();
        check();
        await("subscription", () -> PushService.SUBSCRIBED);

        restartBroker();
        app.startService(CMD.getIntentForCheckMqttState(app));
        serve();
        Thread.sleep(1000);
        assertFalse(connectedTo(broker));
    }

    @Test
    public void checkSubscribesTheOpenTopicsThatAreMissing() throws Exception {
        startSubscribed();
        NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        setNetwork(null);
        app.startService(CMD.getIntentForStart(app).putExtra("topic", "second_b"));
        serve();
        await("second topic recorded", () -> backup().contains("second_b"));

        setNetwork(network);
        check();
        await("second topic subscribed", () -> subscriptions.contains("second_b"));
    }

    @Test
    public void collectAlarmReportsBaseInfo() throws Exception {
        startSubscribed();
        app.startService(CMD.getIntentForCollectBaseData(app));
        serve();
        await("base info", () -> reported(StatusDataKeyConstants.EVENT_BASE_INFO));
        String report = events().stream().filter(e -> e.startsWith(StatusDataKeyConstants.EVENT_BASE_INFO)).findFirst().get();
        assertTrue(report, report.contains("topics=" + PushManager.getToken(app)));
        for (String key : new String[] {"brand", "product", "osname", "secsofts", "apps", "netst", "psst", "mqst", "ver"}) {
            assertTrue(report, report.contains(key + "="));
        }
    }

    @Test
    public void destroyedServiceIsRestartedWithItsTopics() throws Exception {
        startSubscribed();
        services.remove(0).destroy();
        PushService.SUBSCRIBED = false;
        newService();
        serve();
        await("subscription", () -> PushService.SUBSCRIBED);
    }

    @Test
    public void restoreWithoutABrokerLeavesTheServiceToReconnectLater() throws Exception {
        startSubscribed();
        String token = PushManager.getToken(app);
        broker.stopServer();
        subscriptions.clear();
        services.remove(0).destroy();
        idle(serve());

        broker = startBroker(8080);
        check();
        await("subscription", () -> subscriptions.contains(token));
    }

    @Test
    public void stickyRestartSubscribesTheBackedUpTopics() throws Exception {
        startSubscribed();
        services.remove(0).destroy();
        shadowOf(app).clearStartedServices();
        PushService.SUBSCRIBED = false;
        newService().get().onStartCommand(null, 0, 1);
        await("subscription", () -> PushService.SUBSCRIBED);
    }

    @Test
    public void networkChangeDisconnectsAndConnectsAgain() throws Exception {
        startSubscribed();
        NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        setNetwork(null);
        app.startService(CMD.getIntentForChangeNetwork(app));
        serve();
        await("disconnect", () -> !connectedTo(broker) && reported(StatusDataKeyConstants.EVENT_NET_DISCONNECT));

        setNetwork(network);
        PushService.SUBSCRIBED = false;
        app.startService(CMD.getIntentForChangeNetwork(app));
        serve();
        await("subscription", () -> PushService.SUBSCRIBED && events().stream()
                .anyMatch(e -> e.startsWith(StatusDataKeyConstants.EVENT_NET_CHANGE) && e.contains("netype=")));
    }

    @Test
    public void removedPackageIsUnsubscribedAndDropped() throws Exception {
        startSubscribed();
        String token = PushManager.getToken(app);
        await("subscription on the broker", () -> subscriptions.contains(token));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + app.getPackageName())));
        await("unsubscribed", () -> !subscriptions.contains(token));
        assertFalse(backup().contains(token));
    }

    @Test
    public void heartbeatTimeoutClearsSubscribedAndIsReported() throws Exception {
        PushService service = startSubscribed();
        service.new PushCallbackImp(service).connectionLost(new MqttException(32000));
        assertFalse(PushService.SUBSCRIBED);
        await("event", () -> reported(StatusDataKeyConstants.EVENT_MQTT_RECEIVE_HEART_BEAT_FAIL));
    }

    @Test
    public void crashHandlerLogsUncaughtExceptions() throws Exception {
        newService();
        BuildConfig.LOG_SWITCH = true;
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        thread.start();
        thread.join();
        assertTrue(ShadowLog.getLogsForTag("CrashHandler").stream()
                .anyMatch(log -> log.msg.contains("worker") && log.msg.contains("boom")));
    }
}
