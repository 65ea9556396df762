/*
 * Watches network connectivity and tells one ConnectionListener when a network becomes usable. The
 * constructor picks a mechanism by API level and registers it at once. Android 7.0 and later use a
 * default-network callback, 5.x and 6.x use a callback for cellular or Wi-Fi networks, and older
 * releases use a connectivity broadcast receiver. All three paths end in the same listener call,
 * and unregisterMonitor releases whichever one was registered.
 */
package com.qualatra.android.pushmade.receiver;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

public class ConnectionMonitor {
    private static final String TAG = ConnectionMonitor.class.getSimpleName();

    /**
     * Kept so the broadcast receiver used below Android 5.0 can be unregistered from the same
     * context.
     */
    private Context context;
    private ConnectivityManager connectivityManager;
    private ConnectionListener listener;
    private BroadcastReceiver connectivityReceiver;
    private ConnectivityManager.NetworkCallback networkCallback;

    public ConnectionMonitor(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registration happens before setListener can run, so any callback that arrives before a
        // listener is set is dropped by the null checks.
        registerMonitor();
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    private void registerMonitor() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Android 7.0及以上监听默认网络变化
            networkCallback = createNetworkCallback();
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android 5.0至7.0以下使用ConnectivityManager.NetworkCallback
            this.registerNetworkCallback();
        } else {
            // Android 5.0以下使用BroadcastReceiver
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        // Only mobile and Wi-Fi connections count; any other connection type is
                        // ignored.
                        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE || networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            if (listener != null) {
                                listener.onNetworkAvailable();
                            }
                        }
                    }
                }
            };
            context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void registerNetworkCallback() {
        if (networkCallback == null) {
            networkCallback = createNetworkCallback();
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Adding two transport types makes the request match a network that uses either of them,
        // not only one that has both.
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest request = builder.build();
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ConnectivityManager.NetworkCallback createNetworkCallback() {
        return new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The listener is told of every network that becomes available; a lost network is
                // not reported to it.
                super.onAvailable(network);
                if (listener != null) {
                    listener.onNetworkAvailable();
                }
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
            }
        };
    }

    public void unregisterMonitor() {
        // From Lollipop on, both branches of registerMonitor registered a NetworkCallback, so only
        // the callback needs removing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } else {
            if (connectivityReceiver != null) {
                context.unregisterReceiver(connectivityReceiver);
            }
        }
    }
}
