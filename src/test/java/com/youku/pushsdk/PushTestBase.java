package com.youku.pushsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.QueuedWork;
import android.os.Environment;
import android.os.Handler;

import com.youku.pushsdk.control.PushManager;
import com.youku.pushsdk.service.PushService;
import com.youku.pushsdk.util.PushUtil;

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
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

    /** The topics that the brokers hold subscriptions for. */
    protected static final Set<String> subscriptions = ConcurrentHashMap.newKeySet();

    /** The clients that closed a connection to a broker themselves, with a DISCONNECT. */
    protected static final Set<String> disconnected = ConcurrentHashMap.newKeySet();

    protected Application app;
    protected final List<String> messages = new CopyOnWriteArrayList<String>();
    protected final List<ServiceController<PushService>> services = new ArrayList<ServiceController<PushService>>();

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

    /**
     * The events still queued go out before the services stop, or the next test would send them.
     * Robolectric drops the preference writes still queued when a test ends, which would leave a
     * commit waiting for ever: they finish first.
     */
    @After
    public void tearDownHost() throws InterruptedException {
        Thread.sleep(300);
        for (ServiceController<PushService> service : services) {
            service.destroy();
        }
        QueuedWork.waitToFinish();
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
        server.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "subscriptions";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onDisconnect(InterceptDisconnectMessage msg) {
                disconnected.add(msg.getClientID());
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                subscriptions.add(msg.getTopicFilter());
            }

            @Override
            public void onUnsubscribe(InterceptUnsubscribeMessage msg) {
                subscriptions.remove(msg.getTopicFilter());
            }
        });
        return server;
    }

    /** Creates a service, as Android does for the first intent or after the service was destroyed. */
    protected ServiceController<PushService> newService() {
        ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
        services.add(service);
        return service;
    }

    /** Hands the newest service, created if there is none, every intent started so far. */
    protected PushService serve() {
        if (services.isEmpty()) {
            newService();
        }
        ServiceController<PushService> service = services.get(services.size() - 1);
        PushExample.handOnStartedServices(app, service);
        return service.get();
    }

    /** The looper of the service thread, which handles the commands. */
    protected static ShadowLooper serviceLooper(PushService service) throws Exception {
        Field handler = PushService.class.getDeclaredField("serviceHandler");
        handler.setAccessible(true);
        return shadowOf(((Handler) handler.get(service)).getLooper());
    }

    /** Waits until the service thread has handled every command handed to it. */
    protected static void idle(PushService service) throws Exception {
        serviceLooper(service).idle();
    }

    /** Starts the SDK as the host app does and waits until the service has subscribed its topic. */
    protected PushService startSubscribed() throws InterruptedException {
        PushManager.startWork(app);
        PushService service = serve();
        await("subscription", () -> PushService.SUBSCRIBED);
        return service;
    }

    protected static void publish(int port, String topic, String payload) throws Exception {
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, "publisher", new MemoryPersistence());
        client.connect();
        client.publish(topic, payload.getBytes(), 1, false);
        client.disconnect();
        client.close();
    }

    /** Whether the broker holds a connection from this app's client. */
    protected boolean connectedTo(Server server) {
        String clientId = PushUtil.getClientId(app);
        return server.listConnectedClients().stream().anyMatch(c -> clientId.equals(c.getClientID()));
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
