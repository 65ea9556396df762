/*
 * Callback that ConnectionMonitor invokes whenever a usable network becomes available.
 */
package com.qualatra.android.pushmade.receiver;

public interface ConnectionListener {
    void onNetworkAvailable();
}
