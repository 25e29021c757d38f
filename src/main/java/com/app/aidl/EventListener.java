/*
 * Defines five one-way callbacks and the Binder plumbing that delivers them across processes. A
 * caller turns a received IBinder into a listener through asInterface, getting the local object
 * when it lives in the same process or a proxy otherwise. Each proxy method writes the interface
 * token (plus the level for onLevelChanged) and fires a one-way transaction; the stub's onTransact
 * checks the token, reads any argument and calls the matching method on the implementation.
 * Transaction codes and the descriptor must agree on both ends.
 */
package com.app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface EventListener extends IInterface {

    void onStart() throws RemoteException;
    void onStop() throws RemoteException;
    void onLevelChanged(int level) throws RemoteException;
    void onResume() throws RemoteException;
    void onPause() throws RemoteException;

    static abstract class EventListenerStub extends Binder implements EventListener {

        /**
         * Interface token written by every proxy call and checked by the stub; a caller that sends
         * a different string fails enforceInterface.
         */
        private static final String DESCRIPTOR = "com.sonimtech.spccservice.aidl.ICSMEventListener";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION (1), so onStart is 1 and onPause is 5; the
         * remote side must use the same numbering.
         */
        static final int TRANSACTION_onStart = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onStop = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onLevelChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onResume = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onPause = (IBinder.FIRST_CALL_TRANSACTION + 4);

        public EventListenerStub() {
            super();
            // Registers this object under the descriptor so asInterface on this same binder
            // returns it directly instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static EventListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Non-null only when the binder is a local stub in this process; a remote binder
            // yields null and is wrapped in a proxy below.
            IInterface intf = ((IInterface) binder.queryLocalInterface(DESCRIPTOR));
            if (intf != null && intf instanceof EventListener) {
                return (EventListener) intf;
            }

            return new EventListenerProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {

            switch (code) {
                // Answers the standard descriptor query so callers can learn which interface this
                // binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onStart: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onStart();
                    return true;
                }
                case TRANSACTION_onStop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onStop();
                    return true;
                }
                case TRANSACTION_onLevelChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the single int the proxy wrote after the token; for example
                    // onLevelChanged(7) on the sending side arrives here as 7.
                    this.onLevelChanged(data.readInt());
                    return true;
                }
                case TRANSACTION_onResume: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onResume();
                    return true;
                }
                case TRANSACTION_onPause: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onPause();
                    return true;
                }
                default: {
                    // Codes outside this set go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class EventListenerProxy implements EventListener {

            private IBinder remote;

            EventListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onStart() throws RemoteException {

                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EventListenerStub.DESCRIPTOR);
                    // FLAG_ONEWAY with a null reply means transact returns without waiting for the
                    // listener to run, and its result or exceptions are not reported back.
                    remote.transact(EventListenerStub.TRANSACTION_onStart, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Returns the pooled parcel even if transact throws.
                    data.recycle();
                }
            }

            @Override
            public void onStop() throws RemoteException {

                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(EventListenerStub.DESCRIPTOR);
                    remote.transact(EventListenerStub.TRANSACTION_onStop, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onLevelChanged(int level) throws RemoteException {

                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(EventListenerStub.DESCRIPTOR);
                    _data.writeInt(level);
                    remote.transact(EventListenerStub.TRANSACTION_onLevelChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void onResume() throws RemoteException {

                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(EventListenerStub.DESCRIPTOR);
                    remote.transact(EventListenerStub.TRANSACTION_onResume, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onPause() throws RemoteException {

                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(EventListenerStub.DESCRIPTOR);
                    remote.transact(EventListenerStub.TRANSACTION_onPause, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

}
