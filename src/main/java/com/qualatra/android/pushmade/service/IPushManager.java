/*
 * Defines the push service's cross-process interface and its Binder plumbing. A client turns an
 * IBinder into an IPushManager with Stub.asInterface. Calls on the resulting Proxy are packed into
 * Parcels and sent with transact, and Stub.onTransact on the service side unpacks them and calls
 * the real implementation. Five operations travel this way: registering and removing a state
 * listener keyed by an API key, and subscribing, unsubscribing and publishing on topics. Proxy and
 * Stub must write and read arguments in exactly the same order and types, or the receiving side
 * reads the wrong values.
 */
package com.qualatra.android.pushmade.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPushManager extends IInterface {
    /**
     * Service-side base class: an implementation extends it and supplies the five interface
     * methods, and the Binder framework delivers incoming calls to onTransact.
     */
    abstract class Stub extends Binder implements IPushManager {

        /**
         * Written as the interface token on every call and checked on arrival, so both sides must
         * use the identical string.
         */
        private static final String DESCRIPTOR = "com.qualatra.android.pushmade.service.IPushManager";
        /**
         * Codes 1 to 5 select the operation in onTransact; a proxy and a stub built with different
         * numbering would run the wrong method.
         */
        static final int TRANSACTION_registerStateListener = 1;
        static final int TRANSACTION_unregisterStateListener = 2;
        static final int TRANSACTION_subscribe = 3;
        static final int TRANSACTION_unsubscribe = 4;
        static final int TRANSACTION_publish = 5;

        public Stub() {
            // Registers this object as the local implementation, which lets asInterface in the
            // same process return it directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IPushManager interface,
         * generating a proxy if needed.
         */
        public static IPushManager asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null local interface means the binder lives in this process, so calls go
            // straight to the object with no parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPushManager))) {
                return ((IPushManager) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerStateListener: {
                    // Throws SecurityException when the caller's token differs from this
                    // descriptor, so a parcel meant for another interface is never misread.
                    data.enforceInterface(DESCRIPTOR);
                    String apiKey = data.readString();
                    IPushStateListener listener;
                    // The listener arrives as a binder and is wrapped so the service can call back
                    // into the client; a null binder gives a null listener.
                    listener = IPushStateListener.Stub.asInterface(data.readStrongBinder());
                    this.registerStateListener(apiKey, listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterStateListener: {
                    data.enforceInterface(DESCRIPTOR);
                    String apiKey = data.readString();
                    this.unregisterStateListener(apiKey);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_subscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    String topic = data.readString();
                    int qos = data.readInt();
                    boolean ret  = this.subscribe(topic, qos);
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false, and the proxy reads any
                    // non-zero value as true.
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unsubscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    String topic = data.readString();
                    boolean ret  = this.unsubscribe(topic);
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
                case TRANSACTION_publish: {
                    data.enforceInterface(DESCRIPTOR);
                    String topic = data.readString();
                    String msg = data.readString();
                    int qos = data.readInt();
                    // Reads the retained flag that Proxy.publish writes as 1 or 0; the field order
                    // topic, msg, qos, retained matches the proxy.
                    boolean retained = 0 != data.readInt();
                    boolean ret  = this.publish(topic, msg, qos, retained);
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
            }
            // Unknown codes go to Binder's own handler, which returns false for codes it does not
            // know.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPushManager {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void registerStateListener(String apiKey, IPushStateListener listener) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    // The token must come first because the stub's enforceInterface reads it
                    // before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(apiKey);
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    // Flag 0 makes this a two-way call, so the calling thread blocks until the
                    // service has written the reply.
                    remote.transact(Stub.TRANSACTION_registerStateListener, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply instead of
                    // writeNoException, before any result is read.
                    reply.readException();
                } finally {
                    // Parcels come from a pool, so both are handed back in finally even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterStateListener(String apiKey) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(apiKey);
                    remote.transact(Stub.TRANSACTION_unregisterStateListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean subscribe(String topic, int qos) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(topic);
                    data.writeInt(qos);
                    remote.transact(Stub.TRANSACTION_subscribe, data, reply, 0);
                    reply.readException();
                    // The result is read only after readException, mirroring the stub, which
                    // writes it after writeNoException.
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean unsubscribe(String topic) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(topic);
                    remote.transact(Stub.TRANSACTION_unsubscribe, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean publish(String topic, String msg, int qos, boolean retained) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(topic);
                    data.writeString(msg);
                    data.writeInt(qos);
                    // retained is sent as 1 or 0 because the stub reads it back with readInt.
                    data.writeInt(retained ? 1 : 0);
                    remote.transact(Stub.TRANSACTION_publish, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
    /**
     * To register a client state updates listener
     * @param apiKey api key
     * @param listener listener
     */
    void registerStateListener(String apiKey, IPushStateListener listener) throws android.os.RemoteException;

    /**
     * To unregister a client state updates listener
     * @param apiKey api key
     */
    void unregisterStateListener(String apiKey) throws android.os.RemoteException;

    /**
     * To subscribe on a topic
     * @param topic topic
     * @param qos qos
     * @return result if succeed to subscribe
     */
    boolean subscribe(String topic, int qos) throws android.os.RemoteException;

    /**
     * To unsubscribe a topic
     * @param topic topic
     * @return result if succeed to unsubscribe
     */
    boolean unsubscribe(String topic) throws android.os.RemoteException;

    /**
     * To publish topic and msg to emq
     * @param topic topic
     * @param msg msg
     * @return result if succeed to publish
     */
    boolean publish(String topic, String msg, int qos, boolean retained) throws android.os.RemoteException;
}
