/*
 * Defines distinct integer codes from 10000 to 10023 for check, download and install results and
 * events.
 */
package com.obtatec.appupgrade.common;

/**
 * Only static final int constants live here, so javac inlines each value into the classes that use
 * it, and changing a number means recompiling them too.
 */
public class MSG {

    public static final int SUCCESS = 10000;

    public static final int NO_MORE_THAN_24_HOUR = 10018;

    public static final int HAS_NOT_NEW_VERSION = 10017;

    /**
     * Each NOT_AUTO code differs from its plain twin (10022 versus 10017, 10021 versus 10016), so
     * a check for one never matches the other.
     */
    public static final int HAS_NOT_NEW_VERSION_NOT_AUTO = 10022;

    public static final int HAS_NEW_VERSION = 10016;

    public static final int HAS_NEW_VERSION_NOT_AUTO = 10021;

    public static final int CONTINUE_DOWNLOADING = 10019;

    public static final int SHOW_CHECKING_DIALOG = 10020;

    public static final int UPDATE_SERVER_CONNECTION_FAILED = 10023;

    public static final int NOTIFY_FILE_ERROR = 10002;

    public static final int NOTIFY_REMOTE_FILE_NOTFOUND = 10003;

    public static final int NOTIFY_DISK_NOSPACE = 10005;

    public static final int UPDATE_DOWNLOAD_SERVER_CONNECTION_FAILED = 10006;

    public static final int START_DOWNLOAD = 10009;

    public static final int NOTIFY_NO_SDCARD = 10008;

    public static final int NOTIFY_DOWNLOAD_NETWORK_ERROR = 10007;

    public static final int NOTIFY_FILE_NOT_EXISTS = 10010;

    public static final int INSTALL_COMPLETE = 10011;

    public static final int INSTALL_FAILED = 10012;

    public static final int DOWNLOAD_COMPLETE = 10001;

    public static final int DOWNLOAD_PROGRESS = 10004;

    public static final int DOWNLOAD_PAUSE = 10015;

    public static final int REMOVE_CLIENT = 10013;

    /**
     * Every number from 10000 to 10023 is already taken, so a new constant needs one outside that
     * range to stay unique.
     */
    public static final int START_INSTALL = 10014;
}
