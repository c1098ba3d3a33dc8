/*
 * Log helpers under one tag scheme: log for information, logd for debugging, loge for errors, and
 * the calling thread's name to prefix messages written from worker threads.
 */
package com.obtatec.appupgrade.common.utils;

import android.util.Log;

public class LogUtils {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void loge(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static String getThreadName() {
        return "[" + Thread.currentThread().getName() + "]";
    }
}
