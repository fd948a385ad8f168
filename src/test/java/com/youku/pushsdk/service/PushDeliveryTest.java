/*
 * Checks the delivery path end to end. Messages published to the app's token must reach the app's
 * receiver in order. The start must report its events and schedule its alarms. A redelivered
 * message with the same id must be broadcast only once.
 */
package com.youku.pushsdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.youku.pushsdk.PushTestBase;
import com.youku.pushsdk.constants.PushConstants;
import com.youku.pushsdk.constants.StatusDataKeyConstants;
import com.youku.pushsdk.control.PushManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class PushDeliveryTest extends PushTestBase {

    @Test
    public void startWorkDeliversPublishedMessagesToTheApp() throws Exception {
        PushService service = startSubscribed();

        String token = PushManager.getToken(app);
        publish(8080, token, "first");
        publish(8080, token, "second");
        await("both messages", () -> messages.size() == 2);
        // Order matters: the messages were published one after the other with QoS 1.
        assertEquals(Arrays.asList("first", "second"), messages);

        await("start events", () -> reported(StatusDataKeyConstants.EVENT_MQTT_OPEN)
                && reported(StatusDataKeyConstants.EVENT_MQTT_CONNECT_SUCCESS));
        // Two alarms are expected after the start, matching the check and collect tasks that
        // PushUtil schedules.
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Advances the main looper by 5 seconds of scheduled time, then drains the service thread;
        // after that, a data-collect alarm broadcast must have been sent.
        idle(service);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> PushConstants.ACTION_ALARM_DATA_COLLECT.equals(i.getAction())));
    }

    @Test
    public void redeliveredMessageIsBroadcastOnlyOnce() throws Exception {
        PushService service = startSubscribed();
        String token = PushManager.getToken(app);
        // A callback built directly lets the test feed messages without going through the broker.
        PushService.PushCallbackImp callback = service.new PushCallbackImp(service);

        // Both copies carry the duplicate flag and id 8; the first is broadcast, and the second is
        // only reported as a duplicate.
        callback.messageArrived(token, redelivered("again", 8));
        callback.messageArrived(token, redelivered("again", 8));
        await("duplicate event", () -> reported(StatusDataKeyConstants.EVENT_DUPLICATE_MESSAGE));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("again"), messages);
    }

    private static MqttMessage redelivered(String payload, int id) {
        MqttMessage message = new MqttMessage(payload.getBytes()) {
            {
                // setDuplicate is protected in MqttMessage, so the initializer of an anonymous
                // subclass calls it.
                setDuplicate(true);
            }
        };
        message.setId(id);
        return message;
    }
}
