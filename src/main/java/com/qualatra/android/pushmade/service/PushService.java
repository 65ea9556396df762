/*
 * Android service that hosts the push connection: onCreate builds a PushManager, onBind hands it
 * out as the binder clients talk to, and onDestroy disconnects it.
 */
package com.qualatra.android.pushmade.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.qualatra.android.pushmade.diagnostic.log.Logger;

public class PushService extends Service {
    /**
     * TAG
     */
    private static final String TAG = "PushService";
    /**
     * SERVICE_CLASS_NAME
     */
    public static final String SERVICE_CLASS_NAME = "com.qualatra.android.pushmade.service.PushService";
    /**
     * pushManager
     */
    private PushManager pushManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("PushService onCreate called and package name is %s", getPackageName());
        try {
            this.pushManager = new PushManager(this);
        } catch (Exception e) {
            Logger.error(e, "Can not create push manager service");
            // If construction threw, pushManager stays null, so a bind request arriving before the
            // service stops receives a null binder.
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("PushService onBind called");
        return pushManager;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug("PushService onUnbind called");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Logger.debug("PushService onDestroy called");
        if (pushManager != null) {
            // The null check covers the case where onCreate failed to build the manager.
            pushManager.disconnect();
        }
        super.onDestroy();
    }
}
