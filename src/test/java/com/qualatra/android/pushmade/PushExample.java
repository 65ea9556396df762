package com.qualatra.android.pushmade;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK as an app uses it, against the gateway stand-in and a moquette broker on loopback (both
 * started by PushTestSupport, which points pushmade.gateway and pushmade.broker at them). Not run
 * by `mvn test`; run it with `mvn test -Dtest=PushExample`.
 */
public class PushExample extends PushTestSupport {

    @Test
    public void run() throws Exception {
        // Sends SDK log lines to the console.
        ShadowLog.stream = System.out;
        receiver.print = true;
        grantPermissions();   // the user's part
        provideService();     // the system's part: PushService's binder for bindService

        PushApis.init(app, API_KEY);
        // Switched on after init, so init's own debug lines are not printed.
        PushApis.enableDebug(true);
        PushApis.startPush();
        awaitEvent("onBind 200");
        System.out.println("isPushEnabled " + PushApis.isPushEnabled());

        // Type 2 is a pass-through message. params names this app's package so that the SDK
        // delivers it here.
        publishToDevice("{\"type\":2,\"messageId\":\"m1\",\"title\":\"Hello\",\"message\":\"from the broker\","
                + "\"params\":{\"packageName\":\"" + app.getPackageName() + "\"}}");
        await(() -> receiver.events.stream().anyMatch(e -> e.startsWith("onMessage m1")), "onMessage");
        // The switch is static, so it is turned off for later tests.
        PushApis.enableDebug(false);
    }
}
