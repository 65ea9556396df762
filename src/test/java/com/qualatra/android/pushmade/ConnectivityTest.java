/*
 * Checks four things: the SDK starts on a boot broadcast, an available-network callback makes it
 * reconnect to the MQTT broker at once, a first connect that failed is tried again when the
 * network returns, and the ping thread runs only while push is on. A returning network is faked by
 * calling every NetworkCallback registered with the shadow ConnectivityManager and then draining
 * the main looper.
 */
package com.qualatra.android.pushmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;

import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

/** Start on boot, reconnect when the network returns, and the ping thread. */
public class ConnectivityTest extends PushTestSupport {

    @Test
    public void bootCompletedStartsPush() {
        grantPermissions();
        provideService();
        PushApis.init(app, API_KEY);
        // The broadcast alone has to start push, since this test never calls startPush.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        awaitEvent("onBind 200");
        assertTrue(PushApis.isPushEnabled());
    }

    @Test
    public void networkBackReconnectsAtOnce() throws Exception {
        startPush();
        publishToDevice(message(2, "r1", ""));
        awaitMessage("r1");

        AtomicInteger connects = new AtomicInteger();
        broker.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "connects";
            }

            @Override
            public void onConnect(InterceptConnectMessage message) {
                connects.incrementAndGet();
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        });
        // While the connection is still up, an available network must not open a new one: no
        // connect reaches the broker within one second.
        networkAvailable();
        Thread.sleep(1000);
        assertEquals(0, connects.get());

        // Paho's own retries come 1, 3, 7 and 15 s after the loss: at 8 s only onAvailable is quick.
        int port = Integer.parseInt(System.getProperty("pushmade.broker").replaceAll(".*:", ""));
        // The broker goes away while the client is connected. The restart reuses the port parsed
        // from pushmade.broker, so the client's URL still fits.
        broker.stopServer();
        Thread.sleep(8000);
        broker = startBroker(port);
        publishToDevice(message(2, "r2", ""));
        long start = System.currentTimeMillis();
        networkAvailable();
        awaitMessage("r2");
        // A reply in under four seconds shows that the reconnect came from onAvailable and not
        // from Paho's next retry.
        assertTrue(System.currentTimeMillis() - start < 4000);
    }

    @Test
    public void failedFirstConnectIsRetriedWhenTheNetworkReturns() throws Exception {
        int port = Integer.parseInt(System.getProperty("pushmade.broker").replaceAll(".*:", ""));
        // The broker is down before startPush, so the first connect fails, and only the later
        // networkAvailable call can bring message r3.
        broker.stopServer();
        startPush();
        Thread.sleep(1000);
        broker = startBroker(port);
        publishToDevice(message(2, "r3", ""));
        networkAvailable();
        awaitMessage("r3");
    }

    @Test
    public void pingThreadPingsTheHostUntilStopPush() throws Exception {
        System.setProperty("pushmade.pingHost", "localhost");
        PushApis.enableDebug(true);
        try {
            startPush();
            await(() -> pingLines("result = success") > 0, "a ping");
            PushApis.stopPush();
            awaitEvent("onUnbind 200");
            // After the stop, the log is cleared and then watched for four more seconds; a ping
            // thread that was still running would write a new ping start line in that time.
            Thread.sleep(1500);
            ShadowLog.clear();
            Thread.sleep(4000);
            assertEquals(0, pingLines("ping start"));

            assertTrue(new PushPingThread(app).ping());
            System.setProperty("pushmade.pingHost", "push-server.invalid");
            assertFalse(new PushPingThread(app).ping());
        } finally {
            PushApis.enableDebug(false);
            System.clearProperty("pushmade.pingHost");
        }
    }

    private void networkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        // The callbacks may post work to the main looper, and idling runs it before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long pingLines(String text) {
        return ShadowLog.getLogsForTag("PushMade").stream().filter(l -> l.type == Log.DEBUG && l.msg.contains(text)).count();
    }
}
