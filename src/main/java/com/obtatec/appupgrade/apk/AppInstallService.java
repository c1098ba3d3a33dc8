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
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        mAppPreferences = getSharedPreferences("upgrade_app_perferehces",
                MODE_PRIVATE);
        mAppEditor = mAppPreferences.edit();
        String data = intent.getStringExtra("intentData");
        Log.d(TAG, "data = " + data);
        // data is "<clientName><-><apkPath>"
        String[] legoData = data.split("<->");

        if (legoData.length == 2) {
            String mClientName = legoData[0];
            String mFilePath = legoData[1];
            File apkFile = new File(mFilePath);
            if (!apkFile.exists()) {
                return;
            }
            if (mFilePath == null || mClientName == null) {
                return;
            }
            final PackageManager pm = getPackageManager();
            PackageInfo pkgInfo = null;
            boolean packageExists = true;

            int installFlags = 0;

            try {
                pkgInfo = pm.getPackageInfo(mClientName,
                        PackageManager.GET_UNINSTALLED_PACKAGES);
                if (pkgInfo != null) {
                    installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "PackageManager not found " + mClientName);
                packageExists = false;
            }
            final Uri packageURI = Uri.parse(mFilePath);

            /* Check if we should replace an existing package */
            if ((installFlags & PackageManager.INSTALL_REPLACE_EXISTING) != 0) {
                Log.w(TAG, "Replacing package:" + mClientName);
            }

            PackageInstallObserver observer = new PackageInstallObserver(
                    mClientName);

            android.content.pm.HiddenPackageManager.installPackage(pm, packageURI, observer, installFlags, mClientName);

            String mPackageName = null;
            String appRecovereNotice;
            if (packageExists) {
                mPackageName = Utils
                        .getPackageName(GnAppUpgradeImple
                                .getClientContext(this,
                                        mClientName));
                appRecovereNotice = mPackageName
                        + getString(R.string.app_recovery_upgrade);
            } else {
                mPackageName = mClientName;
                PackageInfo packageInfo = pm.getPackageArchiveInfo(mFilePath,
                        PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    appInfo.sourceDir = apkFile.getPath();
                    appInfo.publicSourceDir = apkFile.getPath();
                    mPackageName = appInfo.loadLabel(pm).toString();
                }
                appRecovereNotice = mPackageName
                        + getString(R.string.app_recovery_upgrade);
            }

            Toast.makeText(this, appRecovereNotice, Toast.LENGTH_LONG).show();
            Set<String> uidAppSets = mAppPreferences.getStringSet(
                    "upgrade_app_key", null);
            if (uidAppSets != null && data != null) {
                if (uidAppSets.contains(data)) {
                    uidAppSets.remove(data);
                    mAppEditor.clear().commit();
                    mAppEditor.putStringSet(
                            "upgrade_app_key", uidAppSets)
                            .commit();
                }
            }
        } else {
            Log.e(TAG, "upgrade data is error");
        }

    }

    private class PackageInstallObserver extends
            IPackageInstallObserver.Stub {
        private String mClientName;
        public static final String DATA_URL = "/data/data/";

        public PackageInstallObserver(String clientName) {
            mClientName = clientName;
        }

        public void packageInstalled(String packageName, int returnCode) {
            Log.d(TAG, "packageInstalled() packageName = " + packageName
                    + " returnCode = " + returnCode);
            if (returnCode == PackageManager.INSTALL_SUCCEEDED) {
                File file = new File(DATA_URL + getPackageName()
                        + "/shared_prefs", "upgrade_preferences_"
                        + mClientName + ".xml");
                File file1 = new File(DATA_URL + getPackageName()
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
