/*
 * Exercises how the service keeps its connection and topics alive. This covers check alarms after
 * a lost connection, network changes, topics backed up in preferences and restored after a destroy
 * or a sticky restart, removed packages, heartbeat timeouts and the crash handler. Broker restarts
 * and network loss are forced by hand. Private static throttle times are reset by reflection so
 * that the next command of that kind is not dropped.
 */
package com.youku.pushsdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.youku.pushsdk.PushTestBase;
import com.youku.pushsdk.constants.BuildConfig;
import com.youku.pushsdk.constants.CMD;
import com.youku.pushsdk.constants.StatusDataKeyConstants;
import com.youku.pushsdk.control.PushControl;
import com.youku.pushsdk.control.PushManager;
import com.youku.pushsdk.util.PushUtil;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class PushUpkeepTest extends PushTestBase {

    /** Clears the time that the service keeps of the last command of a kind, so that the next is not dropped. */
    private static void clearLastTime(String name) throws Exception {
        Field lastTime = PushService.class.getDeclaredField(name);
        lastTime.setAccessible(true);
        // The fields are static, so setLong takes null as its target; 0 makes the last command
        // look long past.
        lastTime.setLong(null, 0);
    }

    /** A check alarm, with the time of the last check cleared so that it is not dropped. */
    private void check() throws Exception {
        clearLastTime("timerCheckMqttStateTime");
        // Goes through startService as an alarm would, then serve() hands the intent to the newest
        // service.
        app.startService(CMD.getIntentForCheckMqttState(app));
        serve();
    }

    private void restartBroker() throws Exception {
        broker.stopServer();
        // The new broker replaces the shared field on the same port, and the wait ensures the
        // service has noticed the loss before the test goes on.
        broker = startBroker(8080);
        await("connection lost", () -> !PushService.SUBSCRIBED);
    }

    private void setNetwork(NetworkInfo network) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
    }

    /** Takes the network away and returns it, for setNetwork to give back. */
    private NetworkInfo dropNetwork() {
        // Returned so the same NetworkInfo can be restored later; a null active network makes the
        // connectivity checks see no network.
        NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        setNetwork(null);
        return network;
    }

    private String backup() {
        // The empty default lets contains work before anything has been stored.
        return PushUtil.getBackupPreference(app, "backup_clients_pkg", "");
    }

    @Test
    public void checkReconnectsAfterTheConnectionIsLostAndDropsChecksUnder90sApart() throws Exception {
        startSubscribed();
        restartBroker();
        // The first check after the loss reconnects, because its throttle time was cleared.
        check();
        await("subscription", () -> PushService.SUBSCRIBED);

        restartBroker();
        app.startService(CMD.getIntentForCheckMqttState(app));
        // Not cleared and sent right after the last check, so it is expected to be dropped; a
        // second later the broker still has no connection from the app.
        serve();
        Thread.sleep(1000);
        assertFalse(connectedTo(broker));
    }

    @Test
    public void checkSubscribesTheOpenTopicsThatAreMissing() throws Exception {
        startSubscribed();
        NetworkInfo network = dropNetwork();
        app.startService(CMD.getIntentForStart(app).putExtra("topic", "second_b"));
        // With no network, this start can only record the topic in the backup; the check after the
        // network returns must then subscribe it.
        serve();
        await("second topic recorded", () -> backup().contains("second_b"));

        setNetwork(network);
        check();
        await("second topic subscribed", () -> subscriptions.contains("second_b"));
    }

    @Test
    public void twoStartsHandledTogetherKeepBothTopics() throws Exception {
        PushService service = newService().get();
        PushManager.startWork(app);
        app.startService(CMD.getIntentForStart(app).putExtra("topic", "second_b"));
        // Pausing the service looper lets both start commands queue before either runs, so they
        // are handled back to back; both topics must end up in the backup.
        serviceLooper(service).pause();
        serve();
        serviceLooper(service).unPause();
        idle(service);
        assertTrue(backup(), backup().contains(PushManager.getToken(app)) && backup().contains("second_b"));
    }

    @Test
    public void checkWhileASwitchedOffTopicIsStillSubscribedKeepsTheServiceRunning() throws Exception {
        startSubscribed();
        NetworkInfo network = dropNetwork();
        PushManager.setPushSwitch(app, false);
        // The switch-off is handled while offline, so its unsubscribe cannot reach the broker; the
        // check that follows must run through without throwing.
        idle(serve());
        setNetwork(network);
        check();
        idle(serve());
    }

    @Test
    public void connectAgainAfterAFailedConnectAndAfterDisConnect() throws Exception {
        broker.stopServer();
        PushControl control = new PushControl(app, "127.0.0.1", 8080, "again", null);
        control.setEventHandler(new Handler(Looper.getMainLooper()));
        // The first connect must fail while no broker is up, then succeed once one is back, and
        // again after disConnect.
        assertFalse(control.connect());
        broker = startBroker(8080);
        assertTrue(control.connect());
        control.disConnect();
        assertTrue(control.connect() && control.isConnected());
        control.disConnect();
    }

    @Test
    public void collectAlarmReportsBaseInfo() throws Exception {
        startSubscribed();
        app.startService(CMD.getIntentForCollectBaseData(app));
        serve();
        await("base info", () -> reported(StatusDataKeyConstants.EVENT_BASE_INFO));
        // The first base-info line must name the token among its topics and carry each listed key.
        String report = events().stream().filter(e -> e.startsWith(StatusDataKeyConstants.EVENT_BASE_INFO)).findFirst().get();
        assertTrue(report, report.contains("topics=" + PushManager.getToken(app)));
        for (String key : new String[] {"brand", "product", "osname", "secsofts", "apps", "netype", "psst", "mqst", "ver"}) {
            assertTrue(report, report.contains(key + "="));
        }
    }

    @Test
    public void destroyedServiceIsRestartedWithItsTopics() throws Exception {
        startSubscribed();
        // The destroyed controller is removed, so the service made next receives the intents still
        // queued, as after a restart by Android.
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
        // Cleared by hand because the stopped broker reports no unsubscribes; the new service
        // restores its topics with no broker up, and the later check must subscribe them.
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
        // With no started intents left, only onStartCommand with a null intent, as Android passes
        // on a sticky restart, can bring the backed-up topics back.
        shadowOf(app).clearStartedServices();
        PushService.SUBSCRIBED = false;
        newService().get().onStartCommand(null, 0, 1);
        await("subscription", () -> PushService.SUBSCRIBED);
    }

    @Test
    public void networkChangeDisconnectsAndConnectsAgain() throws Exception {
        startSubscribed();
        NetworkInfo network = dropNetwork();
        app.startService(CMD.getIntentForChangeNetwork(app));
        // With no network, the change must disconnect and report the net-disconnect event; once
        // the network returns, the same intent must reconnect and report a net-change event
        // carrying netype.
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
    public void networkBackWhileConnectedClosesTheOldConnection() throws Exception {
        startSubscribed();
        // The last network-open time is cleared so this change is not dropped; with the network
        // unchanged, the old connection must be closed with a DISCONNECT before the service
        // connects again.
        clearLastTime("netSwitchOpenLastTime");
        app.startService(CMD.getIntentForChangeNetwork(app));
        serve();
        await("old connection closed", () -> disconnected.contains(PushUtil.getClientId(app)));
        await("subscription", () -> connectedTo(broker) && PushService.SUBSCRIBED);
    }

    @Test
    public void removedPackageIsUnsubscribedAndDropped() throws Exception {
        startSubscribed();
        String token = PushManager.getToken(app);
        await("subscription on the broker", () -> subscriptions.contains(token));
        // The broadcast names this app's own package, so its token must be unsubscribed and
        // removed from the backup.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + app.getPackageName())));
        await("unsubscribed", () -> !subscriptions.contains(token));
        assertFalse(backup().contains(token));
    }

    @Test
    public void heartbeatTimeoutClearsSubscribedAndIsReported() throws Exception {
        PushService service = startSubscribed();
        // Fed directly with the client-timeout reason; SUBSCRIBED must be false as soon as the
        // call returns, while the event may be reported later.
        service.new PushCallbackImp(service).connectionLost(new MqttException(MqttException.REASON_CODE_CLIENT_TIMEOUT));
        assertFalse(PushService.SUBSCRIBED);
        await("event", () -> reported(StatusDataKeyConstants.EVENT_MQTT_RECEIVE_HEART_BEAT_FAIL));
    }

    @Test
    public void crashHandlerLogsUncaughtExceptionsAndHandsThemOn() throws Exception {
        List<Throwable> handedOn = new CopyOnWriteArrayList<Throwable>();
        // Installed before the services are created, so their crash handler can hand exceptions on
        // to it; two services mean it is installed twice, and the exception must still arrive
        // here.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        newService();
        newService();
        // Logging is switched on before the crash so that the handler's log line is written.
        BuildConfig.LOG_SWITCH = true;
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        thread.start();
        thread.join();
        // The logged line must carry both the thread name and the exception message.
        assertTrue(ShadowLog.getLogsForTag("CrashHandler").stream()
                .anyMatch(log -> log.msg.contains("worker") && log.msg.contains("boom")));
        assertEquals("boom", handedOn.get(0).getMessage());
    }
}
