/*
 * Callback type through which location updates are handed to app code.
 */
package com.qualatra.android.pushmade;

import android.location.Location;

public interface OnLocationChangeListener {

    /**
     * 提供一个位置更新的回调方法
     * 
     * @param location
     */
    public abstract void onLocationChange(Location location);
}
