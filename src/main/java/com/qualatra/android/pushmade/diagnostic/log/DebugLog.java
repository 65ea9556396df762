package com.qualatra.android.pushmade.diagnostic.log;

import android.util.Log;

/**
 * SDK debug output, switched by PushApis.enableDebug.
 */
public final class DebugLog {

    /**
     * Shared with Logger, so every SDK line carries this one tag.
     */
    static final String TAG = "PushMade";

    /**
     * Global debug switch; off until enableDebug(true).
     */
    public static boolean enabled = false;

    public static void log(String message) {
        if (enabled) {
            // String.valueOf logs a null message as "null".
            Log.d(TAG, String.valueOf(message));
        }
    }
}
