/*
 * What a client's upgrade implementation offers the manager, and the callback through which it
 * reports back on the main thread.
 */
package com.obtatec.appupgrade.common;

public interface IGnAppUpgrade {

    /** The check task, or null where a check must not start. */
    Runnable checkApkVersion(boolean isAuto);

    /** The download task, or null while a download is already running. */
    Runnable downLoadApk();

    interface CallBack {
        void onOperationStateChange(int state, String clientName);

        void onError(int error, String clientName);

        void onDownLoading(int totalSize, int loadedSize, String clientName);
    }
}
