/*
 * Stand-in for the phone firmware's hidden android.content.pm.IPackageInstallObserver, which the
 * Android SDK lacks: the installer's callback, told the package name and the install result code.
 */
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IPackageInstallObserver extends IInterface {

    void packageInstalled(String packageName, int returnCode);

    abstract class Stub extends Binder implements IPackageInstallObserver {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
