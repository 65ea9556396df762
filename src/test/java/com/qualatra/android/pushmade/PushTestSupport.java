/*
 * Base for the SDK tests under Robolectric. One moquette broker on a free loopback port is kept in
 * a static field and reused by later tests, while each test gets a new PushGateway, a reset
 * PushApis and a RecordingReceiver registered for four SDK broadcast actions. The properties
 * pushmade.gateway and pushmade.broker tell the SDK where both servers are. A test calls
 * startPush, or does its steps by hand, then publishes with publishToDevice and waits with
 * awaitEvent or await.
 */
package com.qualatra.android.pushmade;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.qualatra.android.pushmade.service.PushService;

import gateway.PushGateway;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the SDK as an app does, against the gateway stand-in and a moquette broker on loopback.
 * The host's part (permissions, PushService's binder for bindService) is done here by hand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestSupport {

    public static final String API_KEY = "testkey";

    protected PushGateway gateway;
    /**
     * The field is static so the broker outlives each test instance; a test that restarts the
     * broker stores the new server back here.
     */
    protected static Server broker;

    protected Application app;
    protected RecordingReceiver receiver;
    protected PushService service;

    @Before
    public void setUpSdk() throws Exception {
        // Only the first test starts a broker; later tests reuse it along with the pushmade.broker
        // value it set.
        if (broker == null) {
            broker = startBroker(freePort());
        }
        gateway = new PushGateway(0);
        System.setProperty("pushmade.gateway", gateway.url());
        // This runs before app is read, so no client from an earlier test is still attached to
        // PushApis.
        resetPushApis();
        app = RuntimeEnvironment.getApplication();
        receiver = new RecordingReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(PushConstants.ACTION_RECEIVE);
        filter.addAction(PushConstants.ACTION_MESSAGE);
        filter.addAction(PushConstants.ACTION_NOTIFICATION_ARRIVED);
        filter.addAction(PushConstants.ACTION_NOTIFICATION_CLICK);
        // Android 14 requires an export flag when a receiver is registered for broadcasts that
        // don't come from the system.
        app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    @After
    public void tearDownSdk() throws Exception {
        // The reset comes first, so the ping thread is told to exit before the gateway and the
        // service go away.
        resetPushApis();
        gateway.stop();
        if (service != null) {
            // Only provideService sets service, so tests that never call it leave it null.
            service.onDestroy();
        }
    }

    /** Starts a moquette broker on the port and points pushmade.broker at it. */
    protected static Server startBroker(int port) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("allow_anonymous", "true");
        // Anonymous access and in-memory storage let the publisher, the SDK and test clients
        // connect without credentials, and nothing is left behind after a stop.
        properties.setProperty("persistence_enabled", "false");
        Server server = new Server();
        server.startServer(new MemoryConfig(properties));
        System.setProperty("pushmade.broker", "tcp://127.0.0.1:" + port);
        return server;
    }

    protected static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The user's part: the permissions that PushClient checks. */
    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The system's part: PushService created, its binder handed to bindService. */
    protected void provideService() {
        // setupService runs onCreate, and the binder from onBind is what bindService hands back
        // for PushService's ComponentName.
        service = Robolectric.setupService(PushService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), PushService.SERVICE_CLASS_NAME), service.onBind(new Intent()));
    }

    /** init and startPush as an app calls them, waiting for onBind. */
    protected void startPush() {
        grantPermissions();
        provideService();
        PushApis.init(app, API_KEY);
        PushApis.startPush();
        awaitEvent("onBind 200");
    }

    /**
     * Publishes to this device's topic in order, each retained, so that a message sent before the
     * SDK subscribes waits for it.
     */
    protected void publishToDevice(String... payloads) throws Exception {
        // Each call uses a fresh client id, so two publishers never take over each other's
        // session.
        MqttClient client = new MqttClient(System.getProperty("pushmade.broker"), "publisher-" + System.nanoTime(), null);
        client.connect();
        for (String payload : payloads) {
            // QoS 1 with retain set means the broker keeps the last payload on the topic and
            // delivers it when the SDK subscribes. Only the last payload of a batch is retained,
            // so the earlier ones reach only a client that is already subscribed.
            client.publish("/MGT/Obox/" + API_KEY + "/pub/" + deviceId(), payload.getBytes(StandardCharsets.UTF_8), 1, true);
        }
        client.disconnect();
        client.close();
    }

    /** A push payload for this app, with params(extraParams). */
    protected String message(int type, String messageId, String extraParams) {
        // For example, message(2, "m7", "") gives type 2, id m7, title Hi, message body, and
        // params that hold only packageName.
        return "{\"type\":" + type + ",\"messageId\":\"" + messageId + "\",\"title\":\"Hi\",\"message\":\"body\","
                + "\"params\":" + params(extraParams) + "}";
    }

    /** Message params naming this app's package, followed by extraParams (",\"key\":value..."). */
    protected String params(String extraParams) {
        // extraParams is pasted in as it stands, so it has to begin with a comma, as the TTI
        // test's value does.
        return "{\"packageName\":\"" + app.getPackageName() + "\"" + extraParams + "}";
    }

    /** Waits for onMessage of a payload made by message(2, messageId, ""). */
    protected void awaitMessage(String messageId) {
        // This matches the exact line RecordingReceiver writes for onMessage, so the title, body
        // and params must be the ones that message produces.
        awaitEvent("onMessage " + messageId + " Hi body " + params(""));
    }

    protected String deviceId() {
        return PushApis.getDeviceGUID(app);
    }

    protected void awaitEvent(String event) {
        // The failure text lists every event received so far, which shows what came instead.
        await(() -> receiver.events.contains(event), "event " + event + ", got " + receiver.events);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void await(BooleanSupplier condition, String what) {
        // The condition is checked before each idle, so one that already holds returns at once
        // without pumping.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Idling delivers queued broadcasts and main-thread callbacks, and the short sleep
            // gives background threads such as the MQTT client time to run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** PushApis keeps its client for the life of the process: each test starts as a new one. */
    private static void resetPushApis() throws Exception {
        // pingThread and pushClient are private static fields of PushApis, so they are read and
        // cleared through reflection.
        Field ping = PushApis.class.getDeclaredField("pingThread");
        ping.setAccessible(true);
        // A running ping thread is asked to exit before its field is cleared, so that it does not
        // go on pinging into the next test.
        if (ping.get(null) != null) {
            ((PushPingThread) ping.get(null)).setExit(true);
        }
        ping.set(null, null);
        Field client = PushApis.class.getDeclaredField("pushClient");
        client.setAccessible(true);
        client.set(null, null);
    }

    /** An app's receiver: each callback becomes one line in events. */
    public static class RecordingReceiver extends PushMessageReceiver {
        /**
         * The list is a CopyOnWriteArrayList, so tests can iterate over it and clear it while
         * callbacks add lines.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        /** The example prints each callback. */
        public boolean print;

        private void record(String event) {
            if (print) {
                System.out.println("callback " + event);
            }
            events.add(event);
        }

        @Override
        public void onBind(Context context, int errorCode) {
            record("onBind " + errorCode);
        }

        @Override
        public void onUnbind(Context context, int errorCode) {
            record("onUnbind " + errorCode);
        }

        @Override
        public void onMessage(Context context, String messageId, String messageTitle, String message, String messageParams) {
            record("onMessage " + messageId + " " + messageTitle + " " + message + " " + messageParams);
        }

        @Override
        public void onNotificationArrived(Context context, String notificationId, String notificationTitle,
                                          String notificationText, String notificationParams) {
            // Unlike onMessage, this line leaves out the params, so awaits match on id, title and
            // text only.
            record("onNotificationArrived " + notificationId + " " + notificationTitle + " " + notificationText);
        }

        @Override
        public void onNotificationClicked(Context context, String notificationId, String notificationTitle,
                                          String notificationText, String notificationParams) {
            record("onNotificationClicked " + notificationId + " " + notificationTitle + " " + notificationText);
        }

        @Override
        public void onSetNoDisturbMode(Context context, int errorCode) {
            record("onSetNoDisturbMode " + errorCode);
        }

        @Override
        public void onAddTag(Context context, String tag, int errorCode) {
            record("onAddTag " + tag + " " + errorCode);
        }

        @Override
        public void onDeleteTag(Context context, String tag, int errorCode) {
            record("onDeleteTag " + tag + " " + errorCode);
        }

        @Override
        public void onListTags(Context context, int errorCode, List<String> tags) {
            // A null tag list prints as null, which is the text the first listTags call in
            // PushApisTest waits for.
            record("onListTags " + errorCode + " " + tags);
        }
    }
}
