/*
 * Facts about the device and about a client package, read from its package context: network,
 * storage, the client's label, version name and launcher activity, and where its download goes.
 */
package com.obtatec.appupgrade.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.List;

public class Utils {
    private static final String DOWNLOAD_DIR = "appupgrade";

    public static boolean isNetworkAvailable(Context context) {
        return ConnectionUtils.getConnectType(context) != ConnectionUtils.CONNECTION_TYPE_IDLE;
    }

    /** The client's label, as the launcher shows it. */
    public static String getPackageName(Context clientContext) {
        return clientContext.getApplicationInfo()
                .loadLabel(clientContext.getPackageManager()).toString();
    }

    /** The client's installed versionName, or "" when it cannot be read. */
    public static String getVersion(Context clientContext) {
        try {
            return clientContext.getPackageManager()
                    .getPackageInfo(clientContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The class name of the client's launcher activity, or null when it has none. */
    public static String getMainActivityOfPackage(Context clientContext) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(clientContext.getPackageName());
        List<ResolveInfo> activities = clientContext.getPackageManager()
                .queryIntentActivities(intent, 0);
        if (activities == null || activities.isEmpty()) {
            return null;
        }
        return activities.get(0).activityInfo.name;
    }

    /** Where the client's APK of that version is downloaded, or null when no storage is mounted. */
    public static String getDownloadFilePath(String clientName, String version) {
        if (!checkSDCard()) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), DOWNLOAD_DIR);
        return new File(dir, clientName + "_" + version + ".apk").getPath();
    }

    /** True when the shared external storage is mounted for writing. */
    public static boolean checkSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when a built-in (non-removable) storage volume is mounted. */
    public static boolean checkEmmcMount(Context context) {
        StorageManager storageManager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            if (!volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                return true;
            }
        }
        return false;
    }
}
