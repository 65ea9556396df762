/*
 * Drives PushApis after a full startPush against PushGateway and the loopback broker. For each
 * call it checks the callback that RecordingReceiver records and what the gateway stored for this
 * device. Waits go through awaitEvent or await, which pump the main looper so that broadcasts
 * arrive.
 */
package com.qualatra.android.pushmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Tags, no-disturb mode, message status, device GUID, location and the debug switch. */
public class PushApisTest extends PushTestSupport {

    @Test
    public void tagsAreAddedDeletedAndListed() {
        startPush();
        PushApis.listTags();
        // Before any tag is added, the list comes back as null rather than as an empty list.
        awaitEvent("onListTags 200 null");
        PushApis.addTag("news");
        awaitEvent("onAddTag news 200");
        PushApis.addTag("sport");
        awaitEvent("onAddTag sport 200");
        PushApis.deleteTag("news");
        awaitEvent("onDeleteTag news 200");
        PushApis.listTags();
        awaitEvent("onListTags 200 [sport]");

        // The list is cleared so that the await below can only match the second delete, which must
        // fail because news is already gone.
        receiver.events.clear();
        PushApis.deleteTag("news");
        awaitEvent("onDeleteTag news " + PushConstants.ERROR_DATA_NOT_EXIST);
    }

    @Test
    public void addTagWithGatewayDownGivesIoCode() {
        startPush();
        // Stopping the gateway after startPush makes the next call fail on I/O, and that failure
        // is reported as ERROR_SERVER_INNER.
        gateway.stop();
        PushApis.addTag("news");
        awaitEvent("onAddTag news " + PushConstants.ERROR_SERVER_INNER);
    }

    @Test
    public void noDisturbModeIsSentAsTimesAndStatus() {
        startPush();
        // The arguments are start hour, start minute, end hour and end minute, as the stored
        // 07:05:00 and 22:00:00 show.
        PushApis.setNoDisturbMode(7, 5, 22, 0);
        awaitEvent("onSetNoDisturbMode 200");
        Map<String, String> device = gateway.device(API_KEY, deviceId());
        assertEquals("07:05:00", device.get("fazeStartTime"));
        assertEquals("22:00:00", device.get("fazeEndTime"));
        assertEquals("true", device.get("fazeStatus"));

        receiver.events.clear();
        // All zeros turns the mode off, so fazeStatus becomes false.
        PushApis.setNoDisturbMode(0, 0, 0, 0);
        awaitEvent("onSetNoDisturbMode 200");
        assertEquals("false", gateway.device(API_KEY, deviceId()).get("fazeStatus"));
    }

    @Test
    public void messageStatusIsReportedForThisDevice() {
        startPush();
        PushApis.updateMessageStatus("m1", 1);
        // A status report has no receiver callback, so the test polls the gateway's list instead.
        await(() -> !gateway.statuses().isEmpty(), "status report");
        Map<String, String> status = gateway.statuses().get(0);
        assertEquals(API_KEY, status.get("apiKey"));
        assertEquals(deviceId(), status.get("clientId"));
        assertEquals("m1", status.get("messageId"));
        assertEquals("1", status.get("status"));
    }

    @Test
    public void deviceGuidIsStableAndRegistered() {
        String guid = PushApis.getDeviceGUID(app);
        assertFalse(guid.isEmpty());
        assertEquals(guid, PushApis.getDeviceGUID(app));
        startPush();
        assertEquals(guid, gateway.device(API_KEY, guid).get("clientId"));
    }

    @Test
    public void locationReachesListenerAndGateway() {
        startPush();
        AtomicReference<Location> heard = new AtomicReference<>();
        PushApis.setOnLocationChangeListener(heard::set);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(39.5);
        location.setLongitude(116.25);
        // The shadow LocationManager delivers this fix to the listener that the SDK registered.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The wait covers both ends: the app's listener, and the gateway's curLat stored as the
        // plain decimal 39.5.
        await(() -> heard.get() != null && "39.5".equals(gateway.device(API_KEY, deviceId()).get("curLat")), "location");
        assertEquals(location.getLatitude(), heard.get().getLatitude(), 0);
        assertEquals("116.25", gateway.device(API_KEY, deviceId()).get("curLon"));
    }

    @Test
    public void debugSwitchTurnsDebugLinesOnAndOff() {
        PushApis.enableDebug(true);
        try {
            startPush();
            assertTrue(debugLines() > 0);
            // The log is cleared between the two phases, so only lines written after
            // enableDebug(false) are counted.
            ShadowLog.clear();
            PushApis.enableDebug(false);
            PushApis.listTags();
            awaitEvent("onListTags 200 null");
            assertEquals(0, debugLines());
        } finally {
            PushApis.enableDebug(false);
        }
    }

    private static long debugLines() {
        return ShadowLog.getLogsForTag("PushMade").stream().filter(l -> l.type == Log.DEBUG).count();
    }
}
