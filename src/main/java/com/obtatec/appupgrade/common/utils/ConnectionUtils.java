/*
 * Classifies the device's current data connection as idle, Wi-Fi, proxied mobile (CMWAP) or direct
 * mobile (CMNET), and can log that result. getConnectType checks Wi-Fi first, then mobile. For
 * mobile, it reads the dual-SIM settings to choose which preferred-APN table to query, then
 * decides from that row's APN name and proxy column. queryCurrentNetWorkStatus only turns the
 * returned code into a label for the log.
 */
package com.obtatec.appupgrade.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

public class ConnectionUtils {
    public static final String TAG = "ConnectionAssist";

    public static final int CONNECTION_TYPE_IDLE = 0;
    public static final int CONNECTION_TYPE_CMWAP = 1;
    public static final int CONNECTION_TYPE_CMNET = 2;
    public static final int CONNECTION_TYPE_WIFI = 3;

    public static int CONNECTION_MOBILE_DEFAULT_PORT = 80;
    public static String CONNECTION_MOBILE_DEFAULT_HOST = "10.0.0.172";

    /**
     * Any code outside the four constants leaves the label empty rather than failing.
     */
    public static void queryCurrentNetWorkStatus(Context context) {
        String type = "";
        int networkType = getConnectType(context);
        if (networkType == CONNECTION_TYPE_CMNET) {
            type = "CMNET";
        } else if (networkType == CONNECTION_TYPE_CMWAP) {
            type = "CMWAP";
        } else if (networkType == CONNECTION_TYPE_WIFI) {
            type = "WIFI";
        } else if (networkType == CONNECTION_TYPE_IDLE) {
            type = "IDLE";
        }
        LogUtils.log(TAG, LogUtils.getThreadName() + " Network type is " + type);
    }

    public static int getConnectType(Context context) {

        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // CONNECTING counts the same as CONNECTED, so Wi-Fi wins even while it is still coming up,
        // and mobile is never examined in that case.
        NetworkInfo.State state = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                .getState();
        if (state == NetworkInfo.State.CONNECTED
                || state == NetworkInfo.State.CONNECTING) {
            return CONNECTION_TYPE_WIFI;
        }

        state = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                .getState();
        if (state == NetworkInfo.State.CONNECTED
                || state == NetworkInfo.State.CONNECTING) {

            // Both settings default to 1 when absent, so a single-SIM device without these keys
            // takes the ordinary carriers table.
            int gprs_connection_sim_setting = 1;
            int dualSimMode = android.provider.Settings.System.getInt(
                    context.getContentResolver(), "dual_sim_mode_setting", 1);
            gprs_connection_sim_setting = android.provider.Settings.System
                    .getInt(context.getContentResolver(),
                            "gprs_connection_sim_setting", 1);
            int slotID = android.provider.Telephony.SIMInfo.getSlotById(
                    context, gprs_connection_sim_setting);

            // The second SIM slot uses the gemini carriers table
            Uri cu = null;
            // The gemini table is used when the mode is 2, or when the mode is 3 and the data SIM
            // sits in slot 1; for example, mode 3 with slot 0 queries the ordinary table.
            if (dualSimMode == 2 || (dualSimMode == 3 && slotID == 1))
                cu = Uri.parse("content://telephony/carriers_gemini/preferapn");
            else
                cu = Uri.parse("content://telephony/carriers/preferapn");

            Cursor cr = context.getContentResolver().query(cu, null, null,
                    null, null);
            if (cr != null) {
                try {
                    cr.moveToNext();
                    String apn = cr.getString(cr.getColumnIndex("apn"));
                    if (apn != null) {
                        apn = apn.toLowerCase();
                        // A matching APN name returns CMNET before the proxy column is consulted,
                        // so a proxy configured on such an APN is ignored.
                        if (apn.equals("3gnet") || apn.equals("cmnet")
                                || apn.equals("uninet")) {
                            Log.d(TAG,
                                    "CommonHelper.getConnectType() is CONNECTION_TYPE_CMNET");
                            return CONNECTION_TYPE_CMNET;
                        }
                    }

                    String proxy = cr.getString(cr.getColumnIndex("proxy"));
                    // A proxy of only spaces trims to length 0 and counts as no proxy, giving
                    // CMNET.
                    if (proxy != null && proxy.trim().length() > 0) {
                        Log.d(TAG,
                                "CommonHelper.getConnectType() is CONNECTION_TYPE_CMWAP");
                        return CONNECTION_TYPE_CMWAP;
                    } else {
                        Log.d(TAG,
                                "CommonHelper.getConnectType() is CONNECTION_TYPE_CMNET");
                        return CONNECTION_TYPE_CMNET;
                    }
                } catch (Exception e) {
                    // An exception here, such as reading from an empty cursor, is only logged, and
                    // control falls through to the CMNET return below.
                    Log.e(TAG, "getConnectType() : " + "exception ="
                            + e.toString());
                } finally {
                    if (cr != null)
                        cr.close();
                }
            } else {
                // When the query returns no cursor at all, the connection is treated as CMWAP.
                if (cr != null)
                    cr.close();
                Log.d(TAG,
                        "CommonHelper.getConnectType() is CONNECTION_TYPE_CMWAP");
                return CONNECTION_TYPE_CMWAP;
            }

            // Reached only when reading the APN row threw, so CMNET is the fallback.
            return CONNECTION_TYPE_CMNET;
        }
        // Neither Wi-Fi nor mobile is connected or connecting.
        return CONNECTION_TYPE_IDLE;
    }
}
