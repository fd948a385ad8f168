package com.youku.pushsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.youku.pushsdk.constants.PushConstants;
import com.youku.pushsdk.control.PushManager;
import com.youku.pushsdk.service.PushService;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * An example host app on Robolectric: it starts the push SDK, prints its token and prints every
 * push message it receives, for -Dseconds=N seconds (60 by default). The broker is the official
 * host, mqtt.push.example:8080, which the hosts file given to the JVM puts on this machine:
 * mvn -q test -Dtest=PushExample
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        receiveMessages(app, message -> System.out.println("push message: " + message));
        PushManager.startWork(app);
        ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
        System.out.println("token: " + PushManager.getToken(app));
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(Long.getLong("seconds", 60));
        while (System.currentTimeMillis() < end) {
            handOnStartedServices(app, service);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    /** The app's receiver for push messages. */
    static void receiveMessages(Context app, Consumer<String> handler) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handler.accept(new String(intent.getByteArrayExtra(PushConstants.KEY_PUSH_MSG)));
            }
        }, new IntentFilter(PushConstants.ACTION_MESSAGE));
    }

    /** Hands the service every intent that was started since the last call, as Android would. */
    static void handOnStartedServices(Application app, ServiceController<PushService> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 0);
        }
    }
}
