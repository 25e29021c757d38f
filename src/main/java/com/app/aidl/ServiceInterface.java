/*
 * Defines the request-reply interface a client uses to query and control a remote service, plus
 * its Binder stub and proxy. A client wraps the service's IBinder with asInterface; each proxy
 * method writes the interface token and any arguments, makes a blocking transaction, rethrows any
 * exception the service reported, and decodes the result. On the service side onTransact checks
 * the token, reads arguments in the same order, calls the implementation and writes
 * writeNoException followed by the result. Booleans travel as ints 1 or 0, and the transaction
 * codes must match on both ends.
 */
package com.app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// methods must be public
// methods has no access modifiers, they are all public
// methods will always throw a RemoteException

public interface ServiceInterface extends IInterface {

    void registerListener(IBinder intf, String ptype) throws RemoteException;
    boolean addListener(String ptype, EventListener list) throws RemoteException;

    boolean isActive() throws RemoteException;
    boolean isBusy() throws RemoteException;
    boolean isReady() throws RemoteException;
    boolean isConnected() throws RemoteException;
    boolean setEnabled(boolean enabled) throws RemoteException;
    boolean setAutoMode(boolean enabled) throws RemoteException;
    int getState() throws RemoteException;

    static abstract class ServiceInterfaceStub extends Binder implements
        ServiceInterface {

        /**
         * Interface token shared by proxy and stub; enforceInterface on the service side throws if
         * a caller sent a different one.
         */
        private static final String DESCRIPTOR = "com.sonimtech.spccservice.aidl.ICSMServiceInterface";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION (1) and do not follow declaration order:
         * getState is 4, isBusy 8 and setAutoMode 9. Only the values matter, and they must match
         * the peer.
         */
        static final int TRANSACTION_registerListener = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_addListener = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isActive = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_isBusy = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_isReady = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_isConnected = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_setEnabled = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setAutoMode = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * A null binder gives null; a binder local to this process returns its own implementation,
         * avoiding parceling; any other binder is wrapped in a proxy.
         */
        public static ServiceInterface asInterface(IBinder binder) {
            if (binder == null)
                return null;

            IInterface intf = (IInterface) binder.queryLocalInterface(DESCRIPTOR);
            if (intf != null && intf instanceof ServiceInterface) {
                return (ServiceInterface) intf;
            }

            return new ServiceInterfaceProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Status goes first via writeNoException so the proxy's readException finds no
                // error, then the boolean as 1 or 0.
                case TRANSACTION_isActive: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isActive();
                    reply.writeNoException();
                    // Booleans cross the boundary as int 1 or 0, since the reply parcel carries
                    // ints.
                    reply.writeInt((result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_isBusy: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isBusy();
                    reply.writeNoException();
                    reply.writeInt((result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_isConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isConnected();
                    reply.writeNoException();
                    reply.writeInt((result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_isReady: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isReady();
                    reply.writeNoException();
                    reply.writeInt((result ? 1 : 0));
                    return true;
                }

                case TRANSACTION_addListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the proxy wrote them: string first, then
                    // binder.
                    String type = data.readString();
                    // A null binder from the caller becomes a null listener, since asInterface
                    // returns null for null input; otherwise it is a local listener or a proxy
                    // back to the caller.
                    EventListener listener = EventListener.EventListenerStub.asInterface(data.readStrongBinder());
                    boolean result = this.addListener(type, listener);
                    reply.writeNoException();
                    reply.writeInt((result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    // getState is the one query answered with a full int rather than 1 or 0.
                    int result = this.getState();
                    reply.writeNoException();
                    // The state int is sent as is, with no mapping.
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_registerListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reverse order from addListener: binder first, then string, matching
                    // registerListener's proxy.
                    IBinder listenerBinder = data.readStrongBinder();
                    String listenerType = data.readString();
                    this.registerListener(listenerBinder, listenerType);
                    reply.writeNoException();
                    // No return value, yet the status is still written so the proxy's
                    // readException can complete.
                    return true;
                }
                case TRANSACTION_setAutoMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int counts as true; for example 2 becomes true and 0 becomes
                    // false.
                    boolean autoMode = (data.readInt() != 0);
                    boolean result = this.setAutoMode(autoMode);
                    reply.writeNoException();
                    reply.writeInt((result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_setEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same non-zero rule as setAutoMode: only 0 means false.
                    boolean enabled = (data.readInt() != 0);
                    boolean result = this.setEnabled(enabled);
                    reply.writeNoException();
                    reply.writeInt((result ? 1 : 0));
                    return true;
                }
            }

            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation that turns each method into a blocking transaction on the
         * remote binder.
         */
        private static class ServiceInterfaceProxy implements ServiceInterface {

            private IBinder remote;

            ServiceInterfaceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerListener(IBinder appListener, String listenerClassName)
                throws RemoteException {

                Parcel data = Parcel.obtain();
                // Two-way calls need a reply parcel in addition to the request parcel.
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ServiceInterfaceStub.DESCRIPTOR);
                    // Binder then string, the order the stub's registerListener case reads them;
                    // swapping either side misreads the call.
                    data.writeStrongBinder(appListener);
                    data.writeString(listenerClassName);
                    // Flag 0 makes this a synchronous call: transact blocks until the service has
                    // handled it and filled reply.
                    remote.transact(ServiceInterfaceStub.TRANSACTION_registerListener, data, reply, 0);
                    // Rethrows an exception written by the service side before any result is read.
                    reply.readException();
                } finally {
                    // Both pooled parcels are recycled in finally, so a RemoteException from
                    // transact or readException does not leak them.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean addListener(String classPath, EventListener listenerImpl)
                throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ServiceInterfaceStub.DESCRIPTOR);
                    // String before binder, mirroring the stub's addListener case.
                    data.writeString(classPath);
                    // A null listener is sent as a null binder instead of calling asBinder on
                    // null.
                    data.writeStrongBinder(listenerImpl != null ? listenerImpl.asBinder() : null);
                    remote.transact(ServiceInterfaceStub.TRANSACTION_addListener, data, reply, 0);
                    reply.readException();
                    // Decodes the service's 1 or 0 back to a boolean; any non-zero value reads as
                    // true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isActive() throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ServiceInterfaceStub.DESCRIPTOR);
                    // Request holds only the token; the reply carries the status and then the
                    // boolean.
                    remote.transact(ServiceInterfaceStub.TRANSACTION_isActive, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isBusy() throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ServiceInterfaceStub.DESCRIPTOR);
                    // Code 8 routes to isBusy in the stub.
                    remote.transact(ServiceInterfaceStub.TRANSACTION_isBusy, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isReady() throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ServiceInterfaceStub.DESCRIPTOR);
                    // Code 5 routes to isReady.
                    remote.transact(ServiceInterfaceStub.TRANSACTION_isReady, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setEnabled(boolean enabled) throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ServiceInterfaceStub.DESCRIPTOR);
                    // Encodes the flag as 1 or 0, the form the stub reads back with readInt() !=
                    // 0.
                    data.writeInt(enabled ? 1 : 0);
                    remote.transact(ServiceInterfaceStub.TRANSACTION_setEnabled, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getState() throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ServiceInterfaceStub.DESCRIPTOR);
                    remote.transact(ServiceInterfaceStub.TRANSACTION_getState, data, reply, 0);
                    reply.readException();
                    // Returns the raw int written by the stub without interpreting it.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setAutoMode(boolean enabled) throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ServiceInterfaceStub.DESCRIPTOR);
                    data.writeInt(enabled ? 1 : 0);
                    // Uses code 9, which the stub routes to setAutoMode.
                    remote.transact(ServiceInterfaceStub.TRANSACTION_setAutoMode, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isConnected() throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ServiceInterfaceStub.DESCRIPTOR);
                    // Reply holds the status then 1 or 0, read in that order.
                    remote.transact(ServiceInterfaceStub.TRANSACTION_isConnected, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

    }

}
