/*
 * Handles an intent whose "intentData" extra names a package and an APK path: it asks the package
 * manager to install that APK, replacing the package when it is already known, and shows a toast
 * with the app's label. After issuing the install, it removes that same data string from the
 * "upgrade_app_key" set in private preferences. An inner observer receives the install result and,
 * on success, deletes two per-client preference files under this app's own data directory.
 */
package com.obtatec.appupgrade.apk;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.obtatec.appupgrade.R;
import com.obtatec.appupgrade.common.GnAppUpgradeImple;
import com.obtatec.appupgrade.common.utils.Utils;

import java.io.File;
import java.util.Set;

public class AppInstallService extends IntentService {
    private static final String TAG = "AppInstallServiceTAG\t";
    private SharedPreferences mAppPreferences = null;
    private SharedPreferences.Editor mAppEditor = null;

    public AppInstallService() {
        super("AppInstallService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an action are ignored; the action's value is not otherwise checked.
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // IntentService handles intents one at a time on a worker thread, so reopening the
        // preferences here for each intent does not overlap.
        mAppPreferences = getSharedPreferences("upgrade_app_perferehces",
                MODE_PRIVATE);
        mAppEditor = mAppPreferences.edit();
        String data = intent.getStringExtra("intentData");
        Log.d(TAG, "data = " + data);
        // data is "<clientName><-><apkPath>"
        String[] splitData = data.split("<->");

        // Exactly two parts are required; for example "com.example.app<->/sdcard/a.apk" gives
        // clientName "com.example.app" and filePath "/sdcard/a.apk", while text with a second
        // "<->" splits into three parts and is only logged.
        if (splitData.length == 2) {
            String clientName = splitData[0];
            String filePath = splitData[1];
            File apkFile = new File(filePath);
            // A missing APK ends handling silently, with no toast and no preference change.
            if (!apkFile.exists()) {
                return;
            }
            if (filePath == null || clientName == null) {
                return;
            }
            final PackageManager pm = getPackageManager();
            PackageInfo pkgInfo = null;
            boolean packageExists = true;

            int installFlags = 0;

            // GET_UNINSTALLED_PACKAGES lets the lookup also match packages still known to the
            // system but not fully installed; a match sets the replace flag, and
            // NameNotFoundException marks the package as new, which later decides where the label
            // comes from.
            try {
                pkgInfo = pm.getPackageInfo(clientName,
                        PackageManager.GET_UNINSTALLED_PACKAGES);
                if (pkgInfo != null) {
                    installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "PackageManager not found " + clientName);
                packageExists = false;
            }
            final Uri packageURI = Uri.parse(filePath);

            /* Check if we should replace an existing package */
            if ((installFlags & PackageManager.INSTALL_REPLACE_EXISTING) != 0) {
                Log.w(TAG, "Replacing package:" + clientName);
            }

            // The observer keeps the client name so its result callback can find that client's
            // preference files.
            PackageInstallObserver observer = new PackageInstallObserver(
                    clientName);

            // Nothing below reads the observer, so the toast and the preference update do not
            // depend on the install result.
            android.content.pm.HiddenPackageManager.installPackage(pm, packageURI, observer, installFlags, clientName);

            String appName = null;
            String appRecoveryNotice;
            // A known package gets its label from the client's context; a new one gets it from the
            // APK archive, falling back to the raw package name if the archive cannot be parsed.
            if (packageExists) {
                appName = Utils
                        .getPackageName(GnAppUpgradeImple
                                .getClientContext(this,
                                        clientName));
                appRecoveryNotice = appName
                        + getString(R.string.app_recovery_upgrade);
            } else {
                appName = clientName;
                PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath,
                        PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    // Pointing both source dirs at the APK lets loadLabel read resources from an
                    // archive that is not installed.
                    appInfo.sourceDir = apkFile.getPath();
                    appInfo.publicSourceDir = apkFile.getPath();
                    appName = appInfo.loadLabel(pm).toString();
                }
                appRecoveryNotice = appName
                        + getString(R.string.app_recovery_upgrade);
            }

            Toast.makeText(this, appRecoveryNotice, Toast.LENGTH_LONG).show();
            // Set entries use the same "<client><-><path>" form as the intent data, so only an
            // exact match is removed.
            Set<String> upgradeAppSet = mAppPreferences.getStringSet(
                    "upgrade_app_key", null);
            if (upgradeAppSet != null && data != null) {
                if (upgradeAppSet.contains(data)) {
                    upgradeAppSet.remove(data);
                    // clear() commits an empty file before the reduced set is written back, so any
                    // other keys in this preferences file are dropped.
                    mAppEditor.clear().commit();
                    mAppEditor.putStringSet(
                            "upgrade_app_key", upgradeAppSet)
                            .commit();
                }
            }
        } else {
            Log.e(TAG, "upgrade data is error");
        }

    }

    /**
     * Install-result callback; only INSTALL_SUCCEEDED triggers any work, and other codes are just
     * logged.
     */
    private class PackageInstallObserver extends
            IPackageInstallObserver.Stub {
        private String mClientName;
        public static final String DATA_DIR = "/data/data/";

        public PackageInstallObserver(String clientName) {
            mClientName = clientName;
        }

        public void packageInstalled(String packageName, int returnCode) {
            Log.d(TAG, "packageInstalled() packageName = " + packageName
                    + " returnCode = " + returnCode);
            if (returnCode == PackageManager.INSTALL_SUCCEEDED) {
                // The paths use this service's own package, not the installed one, giving
                // upgrade_preferences_<client>.xml and
                // upgrade_preferences_<client>_version_info.xml under its shared_prefs folder.
                File file = new File(DATA_DIR + getPackageName()
                        + "/shared_prefs", "upgrade_preferences_"
                        + mClientName + ".xml");
                File file1 = new File(DATA_DIR + getPackageName()
                        + "/shared_prefs",
                        "upgrade_preferences_" + mClientName
                                + "_version_info" + ".xml");
                Log.d(TAG, "file = " + file.getAbsolutePath());
                Log.d(TAG, "file1 = " + file1.getAbsolutePath());
                if (file.exists()) {
                    file.delete();
                }
                if (file1.exists()) {
                    file1.delete();
                }
                return;
            }
        }
    }
}
