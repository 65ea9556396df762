package com.qualatra.android.pushmade.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device GUID: one random id made on the first call and kept in SharedPreferences, so every
 * later call gives the same value.
 */
public final class DeviceIdentifier {

    private static final String PREFERENCES = "com.qualatra.android.pushmade.device";
    private static final String KEY_GUID = "GUID";

    /**
     * synchronized so that two first calls in one process cannot each make and store a different
     * id.
     */
    public static synchronized String getDeviceGUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String guid = preferences.getString(KEY_GUID, null);
        if (guid == null) {
            // A UUID string with its four dashes removed, which leaves 32 hex digits.
            guid = UUID.randomUUID().toString().replace("-", "");
            // commit writes at once, so the id is stored before it is returned.
            preferences.edit().putString(KEY_GUID, guid).commit();
        }
        return guid;
    }
}
