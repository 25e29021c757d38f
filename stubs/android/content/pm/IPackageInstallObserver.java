package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the host's hidden install observer (see README), which SDK 35 no longer has;
 * com.galmerio.mdm.PackageInstallObserver extends its Stub.
 */
public interface IPackageInstallObserver extends IInterface {
    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    abstract class Stub extends Binder implements IPackageInstallObserver {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
