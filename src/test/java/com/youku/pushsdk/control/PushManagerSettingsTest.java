/*
 * Drives the public PushManager settings through the service against the local broker: the push
 * switch, the test-host switch, debug logging and the uninstall redirect URL. Each setting is
 * expected to start a service intent, which serve() hands on. The tests then wait on broker
 * connections, the SUBSCRIBED flag, reported events or received messages.
 */
package com.youku.pushsdk.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.youku.pushsdk.PushTestBase;
import com.youku.pushsdk.constants.BuildConfig;
import com.youku.pushsdk.constants.StatusDataKeyConstants;
import com.youku.pushsdk.service.PushService;
import com.youku.pushsdk.util.PushUtil;

import io.moquette.broker.Server;

import java.util.Arrays;

import org.junit.Test;

public class PushManagerSettingsTest extends PushTestBase {

    @Test
    public void pushSwitchUnsubscribesAndSubscribesAgain() throws Exception {
        startSubscribed();
        String token = PushManager.getToken(app);

        PushManager.setPushSwitch(app, false);
        assertFalse(PushManager.getPushSwitch(app));
        serve();
        // Switching off must end the client's connection to the broker and report the close event.
        await("disconnect", () -> !connectedTo(broker) && reported(StatusDataKeyConstants.EVENT_PUSH_SWITCH_CLOSE));
        // Published while the switch is off; the later assertion expects it never to be delivered,
        // not even after resubscribing.
        publish(8080, token, "while off");

        // Cleared by hand so that the next wait sees the new subscription rather than the old
        // state.
        PushService.SUBSCRIBED = false;
        PushManager.setPushSwitch(app, true);
        serve();
        await("subscription", () -> PushService.SUBSCRIBED && reported(StatusDataKeyConstants.EVENT_PUSH_SWITCH_OPEN));
        publish(8080, token, "back on");
        await("message", () -> !messages.isEmpty());
        assertEquals(Arrays.asList("back on"), messages);

        PushManager.setPushSwitch(app, true);
        // Setting the switch to the value it already holds must start no service intent.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void testHostIsReadAtCreationAndMovesARunningService() throws Exception {
        // The test host is expected on port 443 of this machine, so a second broker listens there;
        // it is stopped in finally.
        Server testBroker = startBroker(443);
        try {
            PushManager.setTestHost(app, true);
            startSubscribed();
            assertTrue(connectedTo(testBroker));

            PushService.SUBSCRIBED = false;
            // Changed for this test only and set back to true in finally, because the static state
            // outlives the test.
            PushManager.isFirstLaunch(false);
            PushManager.setTestHost(app, false);
            assertFalse(PushUtil.getDebugPreference(app));
            serve();
            // Switching the test host off must move the running service: it subscribes again while
            // its test-broker connection goes away.
            await("move to the official host", () -> PushService.SUBSCRIBED && !connectedTo(testBroker));
            publish(8080, PushManager.getToken(app), "official");
            await("message", () -> messages.contains("official"));
        } finally {
            PushManager.isFirstLaunch(true);
            testBroker.stopServer();
        }
    }

    @Test
    public void testHostSetBeforeTheServiceRunsIsSubscribedThere() throws Exception {
        Server testBroker = startBroker(443);
        try {
            PushManager.isFirstLaunch(false);
            PushManager.setTestHost(app, true);
            // idle waits until the service thread has handled the setTestHost command, so the host
            // is already stored when the start is handled.
            idle(serve());
            PushManager.startWork(app);
            serve();
            await("subscription on the test host", () -> PushService.SUBSCRIBED && connectedTo(testBroker));
            publish(443, PushManager.getToken(app), "test host");
            await("message", () -> messages.contains("test host"));
        } finally {
            PushManager.isFirstLaunch(true);
            PushManager.setTestHost(app, false);
            testBroker.stopServer();
        }
    }

    @Test
    public void debugModeSwitchesLoggingInTheAppAndTheService() {
        PushManager.startWork(app);
        serve();
        PushManager.setDebugMode(app, true);
        assertTrue(BuildConfig.LOG_SWITCH);
        assertTrue(PushUtil.getLogPreference(app));

        // Cleared only in this process's field; after serve() hands on what was started, logging
        // is expected to be on again.
        BuildConfig.LOG_SWITCH = false;
        serve();
        assertTrue(BuildConfig.LOG_SWITCH);
    }

    @Test
    public void uninstallRedirectUrlIsStored() {
        PushManager.setRedirectUrlForUninstallYouku(app, "https://example.com/bye");
        // Checked by value across the whole preference file, so the test does not depend on the
        // key name.
        assertTrue(app.getSharedPreferences("push_sdk", Context.MODE_MULTI_PROCESS).getAll()
                .containsValue("https://example.com/bye"));
    }
}
