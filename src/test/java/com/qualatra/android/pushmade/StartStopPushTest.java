/*
 * Drives the public PushApis start and stop flow against the gateway and the event-recording
 * receiver supplied by PushTestSupport, checking both the device record the gateway keeps and the
 * callbacks. Results arrive asynchronously as strings such as "onBind 200", so each test waits for
 * an event before it asserts gateway state or PushApis.isPushEnabled.
 */
package com.qualatra.android.pushmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.qualatra.android.pushmade.service.PushService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class StartStopPushTest extends PushTestSupport {

    @Test
    public void startPushRegistersNewDeviceThenUpdatesIt() {
        startPush();

        Map<String, String> device = gateway.device(API_KEY, deviceId());
        assertEquals(API_KEY, device.get("apiKey"));
        assertEquals(PushConstants.SDK_VERSION, device.get("sdkVersion"));
        assertEquals("true", device.get("pStatus"));
        assertTrue(PushApis.isPushEnabled());

        // Snapshot of the call log, so the sublist below holds only the actions made by the second
        // startPush.
        int registered = gateway.calls().size();
        PushApis.startPush();
        // Waits for the second successful bind, since the first came from startPush() above.
        await(() -> receiver.events.stream().filter("onBind 200"::equals).count() == 2, "second onBind");
        // An already registered device is checked and then updated, not registered again.
        assertEquals(java.util.Arrays.asList("checkExist", "updateDevice"),
                gateway.calls().subList(registered, gateway.calls().size()));
    }

    @Test
    public void startPushWithoutPermissionsGives9000AndCallsNoGateway() {
        int before = gateway.calls().size();
        // Without the permissions granted, the bind fails locally with ERROR_NO_PERMISSION before
        // any gateway request, so the call count is unchanged.
        PushApis.init(app, API_KEY);
        PushApis.startPush();
        awaitEvent("onBind " + PushConstants.ERROR_NO_PERMISSION);
        assertEquals(before, gateway.calls().size());
        assertFalse(PushApis.isPushEnabled());
    }

    @Test
    public void stopPushTurnsPushOffAtTheGateway() {
        startPush();
        PushApis.stopPush();
        awaitEvent("onUnbind 200");
        assertEquals("false", gateway.device(API_KEY, deviceId()).get("pStatus"));
        assertFalse(PushApis.isPushEnabled());
    }

    @Test
    public void serviceThatCannotCreateItsManagerIsDestroyedCleanly() {
        String brokerUri = System.getProperty("pushmade.broker");
        // Points the broker setting at an unusable value so the service cannot create its manager,
        // and the test passes if create followed by destroy throws nothing.
        System.setProperty("pushmade.broker", "no-broker");
        try {
            Robolectric.buildService(PushService.class).create().destroy();
        } finally {
            // System.setProperty throws on a null value, so this restore relies on the property
            // having been set before the test runs.
            System.setProperty("pushmade.broker", brokerUri);
        }
    }

    @Test
    public void stopPushWithoutNetworkGives9001() {
        startPush();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric then reports no active network.
        shadowOf(cm).setActiveNetworkInfo(null);
        PushApis.stopPush();
        awaitEvent("onUnbind " + PushConstants.ERROR_NET_UNAVAILABLE);
        // A failed unbind leaves push enabled locally.
        assertTrue(PushApis.isPushEnabled());
    }
}
