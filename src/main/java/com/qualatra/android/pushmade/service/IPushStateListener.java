/*
 * Cross-process callback through which the push service reports connection state changes to a
 * client app, built like IPushManager but with one operation. The client extends Stub and passes
 * it to IPushManager.registerStateListener. The service then holds a Proxy and calls
 * onPushStateChanged, which is parceled as a single int and unpacked by Stub.onTransact in the
 * client.
 */
package com.qualatra.android.pushmade.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IPushStateListener extends IInterface {
    abstract class Stub extends Binder implements IPushStateListener {

        private static final String DESCRIPTOR = "com.qualatra.android.pushmade.service.IPushStateListener";
        /**
         * The only operation code; the framework's own descriptor query is handled beside it in
         * onTransact.
         */
        static final int TRANSACTION_onPushStateChanged = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IPushStateListener interface,
         * generating a proxy if needed.
         */
        public static IPushStateListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A listener registered from the same process is returned as itself, so its callback
            // runs directly on the calling thread.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPushStateListener))) {
                return ((IPushStateListener) iin);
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onPushStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // The flag arrives as 1 or 0, and any non-zero value counts as connected.
                    boolean connected = 0 != data.readInt();
                    this.onPushStateChanged(connected);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes other than the descriptor query and the single callback go to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPushStateListener {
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
            public void onPushStateChanged(boolean connected) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(connected ? 1 : 0);
                    // A two-way call, so the service thread waits until the client's callback
                    // returns; a dead client process makes transact throw DeadObjectException,
                    // which PushManager uses to drop the listener.
                    remote.transact(Stub.TRANSACTION_onPushStateChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
    /**
     * The method will invoke when push client's connection state had been changed.
     * @param connected if connected
     */
    void onPushStateChanged(boolean connected) throws android.os.RemoteException;
}
