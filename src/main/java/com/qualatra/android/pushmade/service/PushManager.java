/*
 * Runs the push service's MQTT connection and exposes it to client apps through the IPushManager
 * binder. The constructor opens one asynchronous client connection and starts a ConnectionMonitor.
 * Its network-available events trigger a new attempt when the client is neither connected nor
 * connecting. The connected and connecting flags are updated from the client's callbacks, state
 * changes go to every registered IPushStateListener, and arrived messages go to MessageDispatcher.
 */
package com.qualatra.android.pushmade.service;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.RemoteException;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import com.qualatra.android.pushmade.device.DeviceIdentifier;
import com.qualatra.android.pushmade.diagnostic.log.Logger;
import com.qualatra.android.pushmade.receiver.ConnectionListener;
import com.qualatra.android.pushmade.receiver.ConnectionMonitor;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class PushManager extends IPushManager.Stub implements ConnectionListener {

    public static final String SERVICE_NAME = "navinfo_puspush.broker.exampleh_service";
    private static final String MQTT_SERVER_URI = "tcp://push.broker.example";

    private Context context;
    private ConnectionMonitor connectionMonitor;
    private MessageDispatcher messageDispatcher;
    private MqttAsyncClient mqttClient;

    /**
     * Keyed by API key, so registering again with the same key replaces the earlier listener;
     * synchronized because binder calls and client callbacks use it from different threads.
     */
    private Map<String, IPushStateListener> stateListeners;

    /**
     * connected turns true only in connectComplete; connecting stays true from the start of an
     * attempt until it completes, fails or the connection is lost, and onNetworkAvailable checks
     * both to avoid overlapping attempts.
     */
    private  AtomicBoolean connected, connecting;

    private MqttCallback mqttCallback = new MqttCallbackExtended() {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            Logger.debug("Received %s complete callback", reconnect ? "reconnect" : "connect");
            connected.set(true);
            connecting.set(false);
            notifyStateListeners(true);
        }

        @Override
        public void connectionLost(Throwable cause) {
            // Clears connecting too, so a later network-available event may start a new attempt.
            Logger.debug(cause, "Received connection lost callback");
            connected.set(false);
            connecting.set(false);
            notifyStateListeners(false);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            Logger.debug("Received arrived message of topic %s :\n%s", topic, message.toString());
            messageDispatcher.dispatch(topic, message);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Logger.debug("Received delivery complete callback");
        }
    };

    public PushManager(Context context) {
        this.context = context;
        stateListeners = Collections.synchronizedMap(new HashMap<>());
        messageDispatcher = new MessageDispatcher(this.context);

        //Default, it will generate a disconnected state.
        this.connected = new AtomicBoolean();
        connecting = new AtomicBoolean(false);
        connect();

        connectionMonitor = new ConnectionMonitor(context);
        connectionMonitor.setListener(this);
    }

   @Override
    public void registerStateListener(String apiKey, IPushStateListener listener) throws android.os.RemoteException {
        boolean isConnected = connected.get();
        Logger.debug("Add push state updates request and notify default %s state to push client",
                isConnected ? "connected" : "disconnected");

        // The new listener is told the current state at once, before it is stored, so it starts
        // from a known state rather than waiting for the next change.
        listener.onPushStateChanged(isConnected);


        stateListeners.put(apiKey, listener);
    }

    @Override
    public void unregisterStateListener(String apiKey) throws android.os.RemoteException {
        Logger.debug("Remove push state updates request");
        stateListeners.remove(apiKey);
    }



    @Override
    public boolean subscribe(String topic, int qos) throws android.os.RemoteException {

        Logger.debug("Send subscribe %s to emq", topic);
        try {
            // The asynchronous client only queues the request, so true means it was accepted, not
            // that the broker confirmed it.
            mqttClient.subscribe(topic, qos);
            return true;
        } catch (MqttException e) {
            Logger.error(e,  "Failed to send subscribe %s to emq", topic);
            // MqttException is turned into RemoteException so it fits the interface's declared
            // exception.
            throw  new RemoteException(e.getMessage());
        }
    }

    @Override
    public boolean unsubscribe(String topic) throws RemoteException {
        Logger.debug("Send unsubscribe %s to emq", topic);
        try {
            mqttClient.unsubscribe(topic);
            return true;
        } catch (MqttException e) {
            Logger.error(e,  "Failed to send unsubscribe %s to emq", topic);
            throw  new RemoteException(e.getMessage());
        }
    }

    @Override
    public boolean publish(String topic, String msg, int qos, boolean retained) throws RemoteException {
        Logger.debug("Send publish topic=%s,message=%s to emq", topic, msg);
        try {
            // Sent as UTF-8 bytes, the same encoding MessageDispatcher uses to decode arrived
            // payloads.
            byte[] payload = msg.getBytes(Charset.forName("UTF-8"));
            mqttClient.publish(topic, payload , qos, retained);
            return true;
        } catch (MqttException e) {
            Logger.error(e,  "Failed to send topic=%s,message=%s to emq", topic, msg);
            throw  new RemoteException(e.getMessage());
        }
    }

    public void disconnect() {
        Logger.debug("Try to disconnect mqtt async client");
        // Listeners are dropped first, so they get no further state updates from this manager.
        stateListeners.clear();

        if (mqttClient != null) {
            try {
                mqttClient.disconnect();
            } catch (MqttException e) {
                Logger.error(e, "Filed to disconnect mqtt async client");
            }
        }

        if (connectionMonitor != null) {
            // Unregistering the monitor stops network events from starting a new connect or
            // reconnect after shutdown.
            connectionMonitor.unregisterMonitor();
        }
    }

    /**
     * Synchronized so two callers cannot build clients at once; each call replaces mqttClient with
     * a new client.
     */
    private synchronized void connect() {
        try {
            connecting.set(true);

            String clientId = DeviceIdentifier.getDeviceGUID(context);
            // The broker address can be overridden with the pushmade.broker system property;
            // otherwise the built-in URI is used.
            String serverUri = System.getProperty("pushmade.broker", MQTT_SERVER_URI);
            Logger.debug("Try to establish mqtt connection between emq %s and device which's id is %s", serverUri, clientId);
            mqttClient = new MqttAsyncClient(serverUri, clientId, null);
            mqttClient.setCallback(mqttCallback);
            MqttConnectOptions options = new MqttConnectOptions();
            // A persistent session keeps this client id's subscriptions and queued messages on the
            // broker across reconnects, and using the device GUID as client id keeps that id
            // stable.
            options.setCleanSession(false);
            options.setAutomaticReconnect(true);
            mqttClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // Clearing connecting on failure lets the next network-available event try
                    // again; success needs nothing here because connectComplete sets the flags.
                    connecting.set(false);
                }
            });
        } catch (MqttException e) {
            Logger.error(e, "Failed to establish mqtt connection between emq and device which's id is %s", "non-clientId");
        }


    }

    private void notifyStateListeners(boolean connected) {
        Logger.debug("Notify %s state to push client and listener size is %d", connected ? "connected" : "disconnected",
                stateListeners.size());
        Map<String, IPushStateListener> listeners;
        synchronized (stateListeners) {
            // The copy is taken under the map's lock and the remote calls run outside it, so slow
            // clients do not block registrations, and removals during the loop cannot disturb
            // iteration.
            listeners = new HashMap<>(stateListeners);
        }
        for (String key : listeners.keySet()) {
            try {
                listeners.get(key).onPushStateChanged(connected);
            } catch (RemoteException e) {
                if (e instanceof DeadObjectException) {
                    Logger.debug("Failed to notify state to client app. May be client object was dead."
                            + "apiKey: " + key + " connected status:"+connected);
                    // Removes the entry only if it still holds the dead listener, so a listener
                    // re-registered under the same key in the meantime survives.
                    stateListeners.remove(key, listeners.get(key));
                } else
                Logger.error(e, "Failed to notify new %s state to client app which apiKey is %s", connected ? "connected" : "disconnected",
                        key);
                continue;
            }
        }
    }

    @Override
    public void onNetworkAvailable() {
        Logger.debug("network available....");
        Logger.debug("mMqttConnected ->:"+connected.get()+" mMqttConnecting ->:"+connecting.get());
        if (connected.get()) {
            Logger.debug("mqtt has connected...return op.");
            return;
        }
        //如果是正在连接，不要连接重连
        if (!connecting.get()) {
            // A client that exists but is not connected is reconnected; with no client, or one
            // that reports itself connected, connect builds a new client.
            if (mqttClient != null && !mqttClient.isConnected() ) {
                try {
                    Logger.debug("retry connect emq....");
                    connecting.set(true);
                    mqttClient.reconnect();
                } catch (MqttException e) {
                    e.printStackTrace();
                    connecting.set(false);
                }
            } else {
                Logger.debug("try connect emq....");
                //如果当前是检测为断开状态，或尚未建立。
                connect();
            }
        }else {
            Logger.debug("mqtt is connecting...");

        }

    }
}
