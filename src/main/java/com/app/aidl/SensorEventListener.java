/*
 * Defines five argument-free one-way callbacks and their Binder stub and proxy. asInterface
 * converts an IBinder into either the local implementation or a proxy; proxy methods send only the
 * interface token under a per-method code, and the stub's onTransact verifies the token and
 * invokes the matching method. Because every call is one-way, no values or exceptions travel back
 * to the sender.
 */
package com.app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SensorEventListener extends IInterface {

    void onRegister() throws RemoteException;
    void onUnregister() throws RemoteException;
    void onSample() throws RemoteException;
    void onAccuracy() throws RemoteException;
    void onFlush() throws RemoteException;

    static abstract class SensorEventListenerStub extends Binder implements SensorEventListener {

        /**
         * Token every proxy call writes and the stub checks; changing it on one side only makes
         * every call fail enforceInterface.
         */
        private static final String DESCRIPTOR = "com.sonimtech.spccservice.aidl.ISensorEventListener";

        /**
         * Numbered 1 through 5 from FIRST_CALL_TRANSACTION; the sender's code picks the method, so
         * both ends must share this mapping.
         */
        static final int TRANSACTION_onRegister = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onUnregister = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onSample = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onAccuracy = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onFlush = (IBinder.FIRST_CALL_TRANSACTION + 4);

        /**
         * A null binder gives null; otherwise a same-process stub is returned as is and anything
         * else is wrapped in a new proxy.
         */
        public static SensorEventListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface iface = ((IInterface) binder.queryLocalInterface(DESCRIPTOR));
            if (iface != null && iface instanceof SensorEventListener) {
                return (SensorEventListener) iface;
            }

            return new SensorEventListenerProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {

            switch (code) {
                // Replies with the descriptor to the standard interface query, the only case in
                // this switch that writes to reply.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onRegister: {
                    // Every method case checks the token first, then calls the implementation with
                    // no arguments to read.
                    data.enforceInterface(DESCRIPTOR);
                    this.onRegister();
                    return true;
                }
                case TRANSACTION_onUnregister: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onUnregister();
                    return true;
                }
                case TRANSACTION_onSample: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onSample();
                    return true;
                }
                case TRANSACTION_onAccuracy: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onAccuracy();
                    return true;
                }
                case TRANSACTION_onFlush: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onFlush();
                    return true;
                }
            }

            // Unrecognised codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Holds the remote binder and turns each callback into a one-way transaction carrying only
         * the token.
         */
        private static class SensorEventListenerProxy implements SensorEventListener {
            private IBinder remote;

            SensorEventListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onRegister() throws RemoteException {

                // Parcels come from a shared pool and must be recycled, done in finally so a
                // thrown RemoteException does not leak them.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SensorEventListenerStub.DESCRIPTOR);
                    // FLAG_ONEWAY: transact returns without waiting for the remote onRegister to
                    // run.
                    remote.transact(SensorEventListenerStub.TRANSACTION_onRegister, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onUnregister() throws RemoteException {

                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SensorEventListenerStub.DESCRIPTOR);
                    remote.transact(SensorEventListenerStub.TRANSACTION_onUnregister, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onSample() throws RemoteException {

                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SensorEventListenerStub.DESCRIPTOR);
                    // Code 3 selects onSample on the receiving stub.
                    remote.transact(SensorEventListenerStub.TRANSACTION_onSample, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onAccuracy() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SensorEventListenerStub.DESCRIPTOR);
                    remote.transact(SensorEventListenerStub.TRANSACTION_onAccuracy, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onFlush() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SensorEventListenerStub.DESCRIPTOR);
                    // Code 5 selects onFlush; same pattern as the other proxy methods.
                    remote.transact(SensorEventListenerStub.TRANSACTION_onFlush, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
