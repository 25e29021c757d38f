/*
 * Carries a single one-way callback reporting an int call state across processes. asInterface maps
 * an IBinder to either the local implementation or a proxy; the proxy writes the token and the
 * state and sends a one-way transaction, and the stub's onTransact checks the token and passes the
 * int to onCallStateChanged.
 */
package com.app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PreciseCallStateListener extends IInterface {
    void onCallStateChanged(int state) throws RemoteException;

    static abstract class PreciseCallStateListenerStub extends Binder implements PreciseCallStateListener {

        /**
         * The only method code, FIRST_CALL_TRANSACTION (1); both ends must agree on it.
         */
        static final int TRANSACTION_onCallStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

        private static final String DESCRIPTOR = "com.sonimtech.spccservice.aidl.IPreciseCallStateListener";

        public static PreciseCallStateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // Returns the local object when the binder belongs to this process, so calls skip
            // parceling entirely.
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof PreciseCallStateListener) {
                return (PreciseCallStateListener) iin;
            }
            return new PreciseCallStateListenerProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onCallStateChanged: {
                    // Rejects data whose token differs from this descriptor before any argument is
                    // read.
                    data.enforceInterface(PreciseCallStateListener.PreciseCallStateListenerStub.DESCRIPTOR);
                    this.onCallStateChanged(data.readInt());
                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class PreciseCallStateListenerProxy implements PreciseCallStateListener {

            private IBinder remote;

            PreciseCallStateListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onCallStateChanged(int state) throws RemoteException {

                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(PreciseCallStateListenerStub.DESCRIPTOR);
                    data.writeInt(state);
                    // One-way: no reply parcel, and the caller neither waits for nor learns the
                    // outcome of the remote call; the parcel is recycled in finally either way.
                    remote.transact(PreciseCallStateListenerStub.TRANSACTION_onCallStateChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

}
