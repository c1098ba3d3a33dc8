/*
 * Started service that validates a start request and, for the check-version action, registers the
 * named client package with the upgrade manager singleton. Checks run in order: null intent,
 * missing action, empty "package" extra, then a package-name check through the manager; any
 * failure is logged and returns START_NOT_STICKY.
 */
package com.obtatec.appupgrade.apk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.obtatec.appupgrade.common.utils.LogUtils;

public class GnAppUpgradeService extends Service {
    private static final String TAG = "GnAppUpgradeService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent == null) {
            LogUtils.loge(TAG, "onStartCommand intent is null ");
            return Service.START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (action == null) {
            LogUtils.loge(TAG, "onStartCommand action is null ");
            return Service.START_NOT_STICKY;
        }
        String clientName = intent.getStringExtra("package");
        if (clientName == null || clientName.length() == 0) {
            LogUtils.loge(TAG, "onStartCommand clientName is null ");
            return Service.START_NOT_STICKY;
        }
        if (!GnUpgradeManager.isRightPackageName(getApplicationContext(),
                clientName)) {
            LogUtils.loge(TAG,
                    "onStartCommand clientName is not right "
                            + ", package not exists");
            return Service.START_NOT_STICKY;
        }
        // "isauto" defaults to true when absent; an action other than the check-version one passes
        // validation but does nothing, yet still returns START_STICKY.
        boolean isAuto = intent.getBooleanExtra("isauto", true);
        if ("android.intent.action.GN_APP_UPGRADE_CHECK_VERSION".equals(action)) {
            Log.d(TAG, "GnAppUpgradeService" + "start service");
            GnUpgradeManager.getInstance(getApplicationContext()).addClient(
                    clientName, isAuto);
        }
        // START_STICKY asks the system to restart the service if it is killed; such a restart may
        // deliver a null intent, which the first check rejects.
        return Service.START_STICKY;
    }
}
