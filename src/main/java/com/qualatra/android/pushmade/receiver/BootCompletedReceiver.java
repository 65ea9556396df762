/*
 * Starts push handling once the device finishes booting, by reacting to the boot-completed
 * broadcast and calling PushApis.startPush.
 */
package com.qualatra.android.pushmade.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qualatra.android.pushmade.PushApis;

public class BootCompletedReceiver extends BroadcastReceiver {

    private static final String TAG = "BootCompletedReceiver";
    private static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive: " + intent.getAction() );
        // Any other action delivered here is only logged; the check is null-safe because equals is
        // called on the constant.
        if (ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.e(TAG, "phone ACTION_BOOT ... " );
            PushApis.startPush();

        }
    }
}
