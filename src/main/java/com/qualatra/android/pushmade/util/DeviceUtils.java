/*
 * Reads ANDROID_ID from the system's secure settings through the context's ContentResolver, with
 * no caching.
 */
package com.qualatra.android.pushmade.util;

import android.content.Context;
import android.provider.Settings;

public final class DeviceUtils {

    /**
     * The phone's Settings.Secure.ANDROID_ID.
     */
    public static String getPhoneId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
