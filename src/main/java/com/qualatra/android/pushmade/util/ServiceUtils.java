package com.qualatra.android.pushmade.util;

import android.app.ActivityManager;
import android.content.Context;

public final class ServiceUtils {

    /**
     * The package of a running service of the given class, or null when none runs.
     */
    public static String findServicePackage(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. From Android 8.0 the list holds only
        // the caller's own services. className must not be null.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(info.service.getClassName())) {
                return info.service.getPackageName();
            }
        }
        return null;
    }
}
