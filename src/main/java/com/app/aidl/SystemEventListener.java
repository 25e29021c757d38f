/*
 * Defines three argument-free one-way callbacks with a Binder stub for the receiving side and a
 * proxy for the sending side. asInterface yields the local implementation in the same process or a
 * proxy otherwise; each proxy method sends only the interface token under its own code, and the
 * stub's onTransact checks the token and calls the matching method. Nothing is returned to the
 * sender, not even exceptions.
 */
package com.app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SystemEventListener extends IInterface {
    void onBoot() throws RemoteException;
    void onShutdown() throws RemoteException;
    void onTimeChanged() throws RemoteException;

    static abstract class SystemEventListenerStub extends Binder implements SystemEventListener {

        /**
         * Codes 1, 2 and 3 from FIRST_CALL_TRANSACTION; the sender's code alone decides which
         * method runs, so both ends must share them.
         */
        static final int TRANSACTION_onBoot = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onShutdown = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onTimeChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Token written by each proxy call and enforced by the stub before dispatch.
         */
        private static final String DESCRIPTOR = "com.sonimtech.spccservice.aidl.ISystemEventListener";

        public static SystemEventListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            // Non-null only for a binder whose local interface was registered under this
            // descriptor in this process.
            IInterface iface = ((IInterface) binder.queryLocalInterface(DESCRIPTOR));
            if (iface != null && iface instanceof SystemEventListener) {
                return (SystemEventListener) iface;
            }

            return new SystemEventListenerProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {

            switch (code) {
                // Standard descriptor query; the only case in this switch that writes a reply.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onBoot: {
                    // Throws if the token differs, so the callback never runs for a caller of
                    // another interface.
                    data.enforceInterface(DESCRIPTOR);
                    this.onBoot();
                    return true;
                }
                case TRANSACTION_onShutdown: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onShutdown();
                    return true;
                }
                case TRANSACTION_onTimeChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onTimeChanged();
                    return true;
                }
            }

            // Codes not listed above are left to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Sending-side wrapper around the remote binder; holds no other state.
         */
        private static class SystemEventListenerProxy implements SystemEventListener {

            private IBinder remote;

            SystemEventListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onBoot() throws RemoteException {

                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SystemEventListenerStub.DESCRIPTOR);
                    // One-way with no reply parcel: transact does not wait for onBoot to run, and
                    // the pooled parcel is recycled in finally.
                    remote.transact(SystemEventListenerStub.TRANSACTION_onBoot, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onShutdown() throws RemoteException {

                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SystemEventListenerStub.DESCRIPTOR);
                    remote.transact(SystemEventListenerStub.TRANSACTION_onShutdown, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onTimeChanged() throws RemoteException {

                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SystemEventListenerStub.DESCRIPTOR);
                    remote.transact(SystemEventListenerStub.TRANSACTION_onTimeChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

}
