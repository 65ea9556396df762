/*
 * Registers a listener with the system LocationManager for GPS updates, delivered on the main
 * looper, and forwards each Location to an OnLocationChangeListener; stop removes that
 * registration.
 */
package com.qualatra.android.pushmade.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.qualatra.android.pushmade.OnLocationChangeListener;

/**
 * Asks LocationManager for location updates and hands each one on.
 */
public class LocationTracker {

    private LocationListener locationListener;

    @SuppressLint("MissingPermission")
    public void start(Context context, OnLocationChangeListener listener) {
        // Any earlier registration is dropped first, so calling start twice still leaves one
        // listener.
        stop(context);
        locationListener = listener::onLocationChange;
        // A minimum time and distance of 0 ask for every update the provider gives.
        locationManager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener,
                Looper.getMainLooper());
    }

    public void stop(Context context) {
        if (locationListener != null) {
            locationManager(context).removeUpdates(locationListener);
            locationListener = null;
        }
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
