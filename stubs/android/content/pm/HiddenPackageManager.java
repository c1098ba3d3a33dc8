/*
 * Stand-in for the phone firmware's hidden PackageManager.installPackage(Uri,
 * IPackageInstallObserver, int, String), which the Android SDK lacks and which cannot be added to
 * PackageManager: the device's installer. It reads the archive and reports to the observer as the
 * installer would; the device's package store itself is not changed.
 */
package android.content.pm;

import android.net.Uri;

public final class HiddenPackageManager {

    private HiddenPackageManager() {
    }

    public static void installPackage(PackageManager pm, Uri packageURI,
            IPackageInstallObserver observer, int flags, String installerPackageName) {
        PackageInfo archive = pm.getPackageArchiveInfo(packageURI.getPath(), 0);
        if (archive == null) {
            observer.packageInstalled(null, PackageManager.INSTALL_FAILED_INVALID_APK);
            return;
        }
        boolean installed = true;
        try {
            pm.getPackageInfo(archive.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        if (installed && (flags & PackageManager.INSTALL_REPLACE_EXISTING) == 0) {
            observer.packageInstalled(archive.packageName,
                    PackageManager.INSTALL_FAILED_ALREADY_EXISTS);
        } else {
            observer.packageInstalled(archive.packageName, PackageManager.INSTALL_SUCCEEDED);
        }
    }
}
