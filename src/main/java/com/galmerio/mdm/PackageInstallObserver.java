/*
 * Binder stub for package-install results; subclasses implement packageInstalled to receive the
 * package name and return code.
 */
package com.galmerio.mdm;

import android.content.pm.IPackageInstallObserver;
import android.os.RemoteException;

public abstract class PackageInstallObserver extends IPackageInstallObserver.Stub { 
    @Override
    public abstract void packageInstalled(String packageName, int returnCode) throws RemoteException ;
}
