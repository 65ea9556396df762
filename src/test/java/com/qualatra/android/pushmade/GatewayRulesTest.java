/*
 * Runs PushApi against a local HttpServer whose reply status and body each test sets, to pin down
 * how answers become result codes. In the cases checked, only a 200 reply whose JSON holds a code
 * passes that code on, any other reply gives ERROR_UNKNOWN, and a gateway that can't be reached
 * gives ERROR_SERVER_INNER. The class also checks which fields DeviceInfo.toMap includes.
 */
package com.qualatra.android.pushmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualatra.android.pushmade.api.ApiException;
import com.qualatra.android.pushmade.api.DeviceInfo;
import com.qualatra.android.pushmade.api.PushApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/** How api/ turns the gateway's answers and failures into codes, and what a device sends. */
@RunWith(RobolectricTestRunner.class)
public class GatewayRulesTest {

    private HttpServer server;
    /**
     * These are volatile because the server's handler thread reads what the test thread last wrote
     * through answer.
     */
    private volatile int status;
    private volatile String body;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and the second 0 asks for the default
        // backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // PushApi calls in these tests reach this server through the pushmade.gateway property.
        System.setProperty("pushmade.gateway", "http://127.0.0.1:" + server.getAddress().getPort() + "/push");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void answersWithoutABodyCodeBecome9003() {
        // A 500 reply gives ERROR_UNKNOWN even though its body holds code 200.
        answer(500, "{\"code\":200}");
        assertEquals(PushConstants.ERROR_UNKNOWN, PushApi.updateDevice(new DeviceInfo()));
        answer(200, "{}");
        assertEquals(PushConstants.ERROR_UNKNOWN, PushApi.registerDevice(new DeviceInfo()));
        answer(200, "not json");
        assertEquals(PushConstants.ERROR_UNKNOWN, PushApi.setTagName("k", "d", "t"));
        // A gateway code other than 200 is passed through unchanged.
        answer(200, "{\"code\":" + PushConstants.ERROR_APIKEY_INVALID + "}");
        assertEquals(PushConstants.ERROR_APIKEY_INVALID, PushApi.unsetTagName("k", "d", "t"));
    }

    @Test
    public void tagListFailuresThrowTheirCode() {
        answer(200, "{\"code\":" + PushConstants.ERROR_APIKEY_INVALID + "}");
        assertTagListFails(PushConstants.ERROR_APIKEY_INVALID);
        answer(500, "{\"code\":200}");
        assertTagListFails(PushConstants.ERROR_UNKNOWN);
        answer(200, "{}");
        assertTagListFails(PushConstants.ERROR_UNKNOWN);
        // With the server stopped, the connection fails, and getTagList reports that as
        // ERROR_SERVER_INNER.
        server.stop(0);
        assertTagListFails(PushConstants.ERROR_SERVER_INNER);
    }

    @Test
    public void onlyCode3000MeansRegistered() {
        // Only code 3000 reads as registered; code 200 and a failed connection both read as not
        // registered.
        answer(200, "{\"code\":3000}");
        assertTrue(PushApi.exists("k", "d"));
        answer(200, "{\"code\":200}");
        assertFalse(PushApi.exists("k", "d"));
        server.stop(0);
        assertFalse(PushApi.exists("k", "d"));
        assertEquals(PushConstants.ERROR_SERVER_INNER, PushApi.updateDevice(new DeviceInfo()));
    }

    @Test
    public void deviceMapLeavesOutUnsetLocationAndFlags() {
        DeviceInfo info = new DeviceInfo();
        Map<String, String> map = info.toMap();
        assertFalse(map.containsKey("curLat") || map.containsKey("curLon"));
        assertFalse(map.containsKey("fazeStatus") || map.containsKey("pStatus"));

        // Setting one coordinate brings both into the map, and the unset one appears as 0.
        info.setCurLon(1.5);
        info.setPStatus(false);
        map = info.toMap();
        assertEquals("0", map.get("curLat"));
        assertEquals("1.5", map.get("curLon"));
        assertEquals("false", map.get("pStatus"));

        // Under a German locale, a number formatted by the default locale would use a comma, yet
        // the map must still give 39.90421.
        Locale.setDefault(Locale.GERMANY);
        info.setCurLat(39.90421);
        assertEquals("39.90421", info.toMap().get("curLat"));
    }

    private void answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    private static void assertTagListFails(int code) {
        try {
            PushApi.getTagList("k");
            fail("no ApiException");
        } catch (ApiException e) {
            assertEquals(code, e.getCode());
        }
    }
}
