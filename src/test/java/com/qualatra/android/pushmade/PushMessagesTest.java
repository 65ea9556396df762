/*
 * Publishes payloads to this device's MQTT topic and follows them through PushService. Type 2
 * messages reach onMessage, and type 1 messages are posted to the status bar and reach
 * onNotificationArrived. Each step is reported to PushGateway as a status: 0 on arrival, 1 on
 * click and 2 on delete. The class also checks the TTI broadcast and that PushApis.publish reaches
 * another subscriber.
 */
package com.qualatra.android.pushmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Messages from the broker through PushService to the app's receiver and the status bar. */
public class PushMessagesTest extends PushTestSupport {

    @Test
    public void passThroughMessageReachesOnMessageAndIsReported() throws Exception {
        startPush();
        publishToDevice(message(2, "m7", ""));
        awaitMessage("m7");
        await(() -> hasStatus("m7", "0"), "status 0");
        assertEquals(API_KEY, gateway.statuses().get(0).get("apiKey"));

        receiver.events.clear();
        // Of these three payloads, m8 has no message text and m9 has params without a packageName.
        // Only m10 may reach onMessage, so exactly one event is recorded.
        publishToDevice("{\"type\":2,\"messageId\":\"m8\",\"title\":\"Hi\",\"params\":" + params("") + "}",
                "{\"type\":2,\"messageId\":\"m9\",\"title\":\"Hi\",\"message\":\"body\",\"params\":{}}",
                message(2, "m10", ""));
        awaitMessage("m10");
        assertEquals(1, receiver.events.size());
    }

    @Test
    public void notificationIsPostedByTheBuilderInUse() throws Exception {
        startPush();
        publishToDevice(message(1, "n1", ""));
        awaitEvent("onNotificationArrived n1 Hi body");
        // The default builder posts on the channel named after the SDK package.
        Notification posted = notifications().get(0);
        assertEquals("Hi", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("body", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("com.qualatra.android.pushmade", posted.getChannelId());
        await(() -> hasStatus("n1", "0"), "status 0");

        // A builder set by the app replaces the default for later notifications, while the earlier
        // notification stays posted, which makes two.
        PushApis.setDefaultNotificationBuilder(new ChannelBuilder());
        publishToDevice(message(1, "n2", ""));
        awaitEvent("onNotificationArrived n2 Hi body");
        assertEquals(2, notifications().size());
        assertTrue(notifications().stream().anyMatch(n -> "custom".equals(n.getChannelId())));

        // With default notifications off, nothing is posted, yet the receiver still hears of n3
        // and status 0 is still reported.
        PushApis.setUseDefaultNotification(false);
        publishToDevice(message(1, "n3", ""));
        awaitEvent("onNotificationArrived n3 Hi body");
        assertEquals(2, notifications().size());
        await(() -> hasStatus("n3", "0"), "status 0");
    }

    @Test
    public void clickAndDeleteAreReported() throws Exception {
        startPush();
        publishToDevice(message(1, "n4", ""));
        awaitEvent("onNotificationArrived n4 Hi body");
        Notification posted = notifications().get(0);
        // Android 12 and later refuse a PendingIntent that states no mutability.
        assertTrue(shadowOf(posted.contentIntent).isImmutable() && shadowOf(posted.deleteIntent).isImmutable());

        // Sending the content intent acts as a tap: the receiver gets onNotificationClicked and
        // status 1 is reported. The delete intent then leads to status 2.
        posted.contentIntent.send();
        awaitEvent("onNotificationClicked n4 Hi body");
        await(() -> hasStatus("n4", "1"), "status 1");
        posted.deleteIntent.send();
        await(() -> hasStatus("n4", "2"), "status 2");
    }

    @Test
    public void ttiParamIsBroadcastToThePackage() throws Exception {
        startPush();
        // An extra param after packageName, here TTI with 30, must come back as a broadcast aimed
        // at this app's package.
        publishToDevice(message(2, "m11", ",\"TTI\":30"));
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "com.qualatra.mqttpush.tti.update".equals(i.getAction()) && i.getIntExtra("TTI", 0) == 30
                        && app.getPackageName().equals(i.getPackage())), "TTI broadcast");
    }

    @Test
    public void publishReachesSubscribers() throws Exception {
        startPush();
        publishToDevice(message(2, "m12", ""));
        // Waiting for m12 first makes sure the SDK's client is connected before publish is called.
        awaitMessage("m12");

        String topic = "/MGT/Obox/" + API_KEY + "/pub/other";
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        MqttClient other = new MqttClient(System.getProperty("pushmade.broker"), "other", null);
        other.connect();
        // The subscription uses QoS 1. Its callback runs on Paho's thread, and the queue hands the
        // payload over to the test thread.
        other.subscribe(topic, 1, (t, m) -> received.add(new String(m.getPayload(), "UTF-8")));
        try {
            assertTrue(PushApis.publish(topic, "hello"));
            assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
        } finally {
            other.disconnect();
            other.close();
        }
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private boolean hasStatus(String messageId, String status) {
        for (Map<String, String> report : gateway.statuses()) {
            if (messageId.equals(report.get("messageId")) && status.equals(report.get("status"))) {
                // The first report that matches both id and status decides the result; it counts
                // only if it also names this key and this device.
                return API_KEY.equals(report.get("apiKey")) && deviceId().equals(report.get("clientId"));
            }
        }
        return false;
    }

    /** An app's own builder: the default one on another channel. */
    static class ChannelBuilder extends DefaultPushNotificationBuilder {
        ChannelBuilder() {
            mChannelId = "custom";
        }
    }
}
