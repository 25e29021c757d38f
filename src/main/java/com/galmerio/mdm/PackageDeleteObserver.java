/*
 * Binder stub for package-removal results; subclasses implement packageDeleted to receive the
 * package name and return code.
 */
package com.galmerio.mdm;

import android.content.pm.IPackageDeleteObserver;
import android.os.RemoteException;

public abstract class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
    @Override
    public abstract void packageDeleted(String packageName, int returnCode) throws RemoteException ;
}
