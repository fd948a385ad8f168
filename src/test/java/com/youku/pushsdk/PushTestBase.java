package com.youku.pushsdk;

import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Environment;

import com.youku.pushsdk.service.PushService;
import com.youku.pushsdk.util.PushUtil;

import io.moquette.broker.Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part for the tests: a real broker on the official host's port, the app's receiver for
 * push messages, and the service fed with each intent that the app or the service starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {
    /** One broker for the whole run, on 127.0.0.1:8080, where the hosts file puts mqtt.push.example. */
    protected static Server broker;

    protected Application app;
    protected final List<String> messages = new CopyOnWriteArrayList<String>();
    private final List<ServiceController<PushService>> services = new ArrayList<ServiceController<PushService>>();

    @Before
    public void setUpHost() throws IOException {
        if (broker == null) {
            broker = startBroker(8080);
        }
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PushService.SUBSCRIBED = false;
        PushService.hasSubscriber = false;
        PushExample.receiveMessages(app, messages::add);
    }

    @After
    public void tearDownHost() {
        for (ServiceController<PushService> service : services) {
            service.destroy();
        }
        PushUtil.test_send_times = 0;
        PushUtil.test_check_period = 0;
    }

    protected static Server startBroker(int port) throws IOException {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        Server server = new Server();
        server.startServer(config);
        return server;
    }

    /** Creates a service and hands it every intent started so far, as Android would. */
    protected PushService serve() {
        ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
        services.add(service);
        PushExample.handOnStartedServices(app, service);
        return service.get();
    }

    protected void publish(String topic, String payload) throws Exception {
        MqttClient client = new MqttClient("tcp://127.0.0.1:8080", "publisher", new MemoryPersistence());
        client.connect();
        client.publish(topic, payload.getBytes(), 1, false);
        client.disconnect();
        client.close();
    }

    /** The events reported to the analytics stand-in, each "event {data}". */
    protected static List<String> events() {
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsAgent")) {
            events.add(item.msg);
        }
        return events;
    }

    protected static boolean reported(String event) {
        for (String line : events()) {
            if (line.startsWith(event + " ")) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper, where broadcasts are delivered, until the condition holds. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
