/*
 * One client's upgrade: asks the update server for a newer version, downloads the APK (resuming a
 * partial file) and keeps the client's state and preferences. The tasks run on the manager's
 * thread pool; every state, error and progress code they report goes through
 * sendMessageToMyHandler to a main-looper handler, which calls the manager's callback.
 */
package com.obtatec.appupgrade.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obtatec.appupgrade.R;
import com.obtatec.appupgrade.common.utils.ConnectionUtils;
import com.obtatec.appupgrade.common.utils.LogUtils;
import com.obtatec.appupgrade.common.utils.Utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Holds one client's upgrade state across threads: checkApkVersion and downLoadApk run on the
 * caller's thread and set mState before returning a task, and the task then runs on a worker
 * thread. Results come back as message codes on mHandler, so initial must be called first.
 */
public class GnAppUpgradeImple implements IGnAppUpgrade {
    private static final String TAG = "GnAppUpgradeImple";

    /**
     * A check moves IDLE to CHECKING, then to READY_TO_DOWNLOAD or back to IDLE. A download moves
     * to DOWNLOADING, then to READY_TO_DOWNLOAD whether it succeeds or fails. INSTALLING is never
     * assigned in this class; only setStatus can set it.
     */
    public enum State {
        IDLE, CHECKING, READY_TO_DOWNLOAD, DOWNLOADING, INSTALLING
    }

    // Codes of the manager's callback that MSG does not name.
    public static final int HAS_NEW_VERSION = 1;
    public static final int HAS_NOT_NEW_VERSION = 2;
    public static final int DOWNLOAD_COMPLETE = 3;
    /**
     * The ERROR_* codes are case labels of the handler's switch, so they reach onError rather than
     * onOperationStateChange.
     */
    public static final int ERROR_NETWORK = 100;
    public static final int ERROR_NO_STORAGE = 101;
    public static final int ERROR_NO_SPACE = 102;
    public static final int ERROR_DOWNLOAD = 104;

    /**
     * KEY_NOTIFY, KEY_FORCE, KEY_TOTAL_SIZE and KEY_NEW_VERSION are keys in mPreferences; the
     * NewVersion fields live separately in mVersionInfoPreferences.
     */
    private static final String KEY_NOTIFY = "notify";
    private static final String KEY_FORCE = "force";
    private static final String KEY_TOTAL_SIZE = "total_size";
    private static final String KEY_NEW_VERSION = "new_version";

    /**
     * Milliseconds, applied to both the connect and the read timeout in openConnection.
     */
    private static final int TIMEOUT = 15000;

    private IGnAppUpgrade.CallBack mCallBack;
    private Context mContext;
    private String mClientName;
    private SharedPreferences mPreferences;
    private SharedPreferences mVersionInfoPreferences;
    private Handler mHandler;
    /**
     * Volatile because worker tasks write mState while the main thread and callers read it.
     */
    private volatile State mState = State.IDLE;
    private volatile boolean mInstalling = false;
    /**
     * Written by the download task and read on the main thread when DOWNLOAD_PROGRESS is handled,
     * so it is volatile.
     */
    private volatile int mDownloadLength = 0;

    /** The client's package context, or null when no such package is installed. */
    public static Context getClientContext(Context context, String clientName) {
        try {
            // Flags 0 give a plain package context. A package that is not installed throws
            // NameNotFoundException, which becomes null here.
            return context.createPackageContext(clientName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Must run before any other method: mHandler and both preference objects are only set here,
     * and sendMessageToMyHandler would throw NullPointerException on a null handler.
     */
    public void initial(IGnAppUpgrade.CallBack callBack, Context context, String clientName) {
        mCallBack = callBack;
        mContext = context;
        mClientName = clientName;
        // Both preference files carry the client name, so each client keeps its own flags and
        // version info.
        mPreferences = context.getSharedPreferences("upgrade_preferences_" + clientName,
                Context.MODE_PRIVATE);
        mVersionInfoPreferences = context.getSharedPreferences("upgrade_preferences_"
                + clientName + "_version_info", Context.MODE_PRIVATE);
        // Bound to the main looper, so every callback runs on the main thread whichever thread
        // sent the code.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG.DOWNLOAD_PROGRESS:
                    // Sizes are read when the message is handled, not when it was sent, so a
                    // queued progress message may report a later length.
                    mCallBack.onDownLoading(getTotalSize(), getDownloadLength(), mClientName);
                    break;
                case MSG.INSTALL_FAILED:
                    // A failed install allows a new download, then falls through to be reported as
                    // an error.
                    mState = State.READY_TO_DOWNLOAD;
                    // falls through
                case ERROR_NETWORK:
                case ERROR_NO_STORAGE:
                case ERROR_NO_SPACE:
                case ERROR_DOWNLOAD:
                case MSG.NOTIFY_REMOTE_FILE_NOTFOUND:
                case MSG.NOTIFY_FILE_NOT_EXISTS:
                    mCallBack.onError(msg.what, mClientName);
                    break;
                case MSG.INSTALL_COMPLETE:
                    // A finished install returns to IDLE, then falls through to the state
                    // callback.
                    mState = State.IDLE;
                    // falls through
                default:
                    // Every code without its own case, such as START_DOWNLOAD or HAS_NEW_VERSION,
                    // is reported as a state change.
                    mCallBack.onOperationStateChange(msg.what, mClientName);
                    break;
                }
            }
        };
    }

    @Override
    public Runnable checkApkVersion(boolean isAuto) {
        // Returning null here means no task is started, so a second check does not run while one
        // is already in progress.
        if (mState == State.CHECKING) {
            return null;
        }
        if (mState == State.DOWNLOADING) {
            // During a download the caller gets no check task; the UI is told the download
            // continues instead.
            sendMessageToMyHandler(MSG.CONTINUE_DOWNLOADING);
            return null;
        }
        // The state is set on the calling thread, so a second call made before the task runs
        // already sees CHECKING.
        mState = State.CHECKING;
        // Only a manual check shows the checking dialog; automatic checks stay silent.
        if (!isAuto) {
            sendMessageToMyHandler(MSG.SHOW_CHECKING_DIALOG);
        }
        return new Runnable() {
            @Override
            public void run() {
                check();
            }
        };
    }

    private void check() {
        // Without a connection no request is made, and the state returns to IDLE.
        if (!Utils.isNetworkAvailable(mContext)) {
            mState = State.IDLE;
            sendMessageToMyHandler(ERROR_NETWORK);
            return;
        }
        HttpURLConnection connection = null;
        try {
            // This is the installed versionCode. A package that is not installed throws, and the
            // catch reports ERROR_NETWORK.
            int versionCode = mContext.getPackageManager().getPackageInfo(mClientName, 0).versionCode;
            // For package com.example at versionCode 1, the query is
            // check?package=com.example&versionCode=1 appended to the configured server URL.
            connection = openConnection(mContext.getString(R.string.upgrade_server_url)
                    + "check?package=" + URLEncoder.encode(mClientName, "UTF-8")
                    + "&versionCode=" + versionCode);
            int code = connection.getResponseCode();
            // A 200 response carries the newer version as JSON, a 204 response means there is
            // none, and any other status is treated as a network error.
            if (code == HttpURLConnection.HTTP_OK) {
                JSONObject json = new JSONObject(readText(connection.getInputStream()));
                NewVersion newVersion = new NewVersion(json);
                newVersion.writeDataToPreferences(mVersionInfoPreferences);
                // fileSize holds the text of a long, so a size above Integer.MAX_VALUE makes
                // parseInt throw, and a missing versionCode makes getInt throw. The catch reports
                // either as ERROR_NETWORK.
                mPreferences.edit().putBoolean(KEY_FORCE, json.optBoolean(KEY_FORCE))
                        .putInt(KEY_TOTAL_SIZE, Integer.parseInt(newVersion.getFileSize()))
                        .putInt(KEY_NEW_VERSION, json.getInt("versionCode")).commit();
                // The state is set before the code is sent, so the callback already sees
                // READY_TO_DOWNLOAD through getStatus.
                mState = State.READY_TO_DOWNLOAD;
                sendMessageToMyHandler(HAS_NEW_VERSION);
            } else if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                mState = State.IDLE;
                sendMessageToMyHandler(HAS_NOT_NEW_VERSION);
            } else {
                LogUtils.loge(TAG, mClientName + " check answered " + code);
                mState = State.IDLE;
                sendMessageToMyHandler(ERROR_NETWORK);
            }
        } catch (Exception e) {
            // This catch covers IO, JSON, number-format and package-lookup failures alike.
            LogUtils.loge(TAG, mClientName + " check failed: " + e);
            mState = State.IDLE;
            sendMessageToMyHandler(ERROR_NETWORK);
        } finally {
            if (connection != null) {
                // Runs on every path, including after early status codes and exceptions.
                connection.disconnect();
            }
        }
    }

    @Override
    public Runnable downLoadApk() {
        // Only a running download is refused; a call in IDLE or CHECKING still starts one.
        if (mState == State.DOWNLOADING) {
            return null;
        }
        // Set before the task is returned, so a repeated call in between gets null.
        mState = State.DOWNLOADING;
        sendMessageToMyHandler(MSG.START_DOWNLOAD);
        return new Runnable() {
            @Override
            public void run() {
                download();
            }
        };
    }

    private void download() {
        // For com.example at new versionCode 2, Utils gives appupgrade/com.example_2.apk under
        // external storage.
        String path = Utils.getDownloadFilePath(mClientName, getClientVersion());
        if (path == null) {
            downloadFailed(ERROR_NO_STORAGE);
            return;
        }
        if (!Utils.isNetworkAvailable(mContext)) {
            downloadFailed(ERROR_NETWORK);
            return;
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        // This is 0 until a check has stored a size.
        int total = getTotalSize();
        // A file longer than the expected size cannot be a partial download, so it is deleted. A
        // shorter file is kept so the download can resume.
        if (file.length() > total) {
            file.delete();
        }
        // Resuming starts from the bytes already on disk, for example 300000 of 1000000.
        mDownloadLength = (int) file.length();
        // Only the missing bytes must fit: 1000000 - 300000 = 700000 in that example.
        if (file.getParentFile().getUsableSpace() < total - mDownloadLength) {
            downloadFailed(ERROR_NO_SPACE);
            return;
        }
        // A file that already has the full size skips the request and is reported complete.
        if (mDownloadLength < total) {
            NewVersion newVersion = new NewVersion();
            // The URL comes from the version info that check wrote.
            newVersion.readDataFromPreferences(mVersionInfoPreferences);
            HttpURLConnection connection = null;
            try {
                int code;
                // The inner try separates connection failures (ERROR_NETWORK) from transfer
                // failures (ERROR_DOWNLOAD, caught outside).
                try {
                    connection = openConnection(newVersion.getUrl());
                    if (mDownloadLength > 0) {
                        // This asks for the rest of the file only, for example bytes=300000-.
                        connection.setRequestProperty("Range", "bytes=" + mDownloadLength + "-");
                    }
                    code = connection.getResponseCode();
                } catch (IOException e) {
                    LogUtils.loge(TAG, mClientName + " download connection failed: " + e);
                    downloadFailed(ERROR_NETWORK);
                    return;
                }
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    // A 404 response gets its own code so the UI can say the remote file is
                    // missing.
                    downloadFailed(MSG.NOTIFY_REMOTE_FILE_NOTFOUND);
                    return;
                }
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    downloadFailed(ERROR_DOWNLOAD);
                    return;
                }
                // A server that ignores the range sends the whole file again.
                boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                if (!append) {
                    // With a 200 response the whole file comes again, so counting restarts at 0
                    // and the file is opened without append, which truncates it.
                    mDownloadLength = 0;
                }
                try (InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(file, append)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // Starting at -1 makes the first chunk always send a progress message.
                    int percent = -1;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        mDownloadLength += read;
                        // A message is sent only when the whole percent changes, so about 101
                        // messages at most. The 100L keeps lengths above about 21 MB from
                        // overflowing int, and total is above 0 here because mDownloadLength <
                        // total.
                        if (mDownloadLength * 100L / total != percent) {
                            percent = (int) (mDownloadLength * 100L / total);
                            sendMessageToMyHandler(MSG.DOWNLOAD_PROGRESS);
                        }
                    }
                }
            } catch (IOException e) {
                LogUtils.loge(TAG, mClientName + " download failed: " + e);
                downloadFailed(ERROR_DOWNLOAD);
                return;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // This catches a stream that ended early or ran long. For example, 999000 of 1000000 bytes
        // is reported as ERROR_DOWNLOAD, and the partial file stays for a later resume.
        if (mDownloadLength != total) {
            downloadFailed(ERROR_DOWNLOAD);
            return;
        }
        // Success also leaves READY_TO_DOWNLOAD rather than IDLE; DOWNLOAD_COMPLETE tells the UI
        // to go on.
        mState = State.READY_TO_DOWNLOAD;
        sendMessageToMyHandler(DOWNLOAD_COMPLETE);
    }

    /**
     * Every failure leaves READY_TO_DOWNLOAD, which downLoadApk accepts, so the user can retry.
     */
    private void downloadFailed(int error) {
        mState = State.READY_TO_DOWNLOAD;
        sendMessageToMyHandler(error);
    }

    /** On CMWAP the connection goes through the carrier's HTTP proxy. */
    private HttpURLConnection openConnection(String address) throws IOException {
        ConnectionUtils.queryCurrentNetWorkStatus(mContext);
        URL url = new URL(address);
        HttpURLConnection connection;
        // On CMWAP the request goes through an HTTP proxy at ConnectionUtils' default mobile host
        // and port. These are mutable statics that tests point elsewhere.
        if (ConnectionUtils.getConnectType(mContext) == ConnectionUtils.CONNECTION_TYPE_CMWAP) {
            connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(ConnectionUtils.CONNECTION_MOBILE_DEFAULT_HOST,
                            ConnectionUtils.CONNECTION_MOBILE_DEFAULT_PORT)));
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    /**
     * Reads the whole body and decodes it as UTF-8. The stream is closed even when a read fails.
     */
    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * May be called from any thread; the message carries only the code, and the handler reads any
     * other values itself.
     */
    public void sendMessageToMyHandler(int what) {
        mHandler.obtainMessage(what).sendToTarget();
    }

    public State getStatus() {
        return mState;
    }

    public void setStatus(State state) {
        mState = state;
    }

    public boolean getInstalling() {
        return mInstalling;
    }

    public void setInstalling(boolean installing) {
        mInstalling = installing;
    }

    public boolean isNotify() {
        // Defaults to true when the client has never set it.
        return mPreferences.getBoolean(KEY_NOTIFY, true);
    }

    public void setNotify(boolean notify) {
        // commit writes synchronously, so a read right after sees the new value.
        mPreferences.edit().putBoolean(KEY_NOTIFY, notify).commit();
    }

    public boolean isForceMode() {
        return mPreferences.getBoolean(KEY_FORCE, false);
    }

    /** The byte count of the new version's APK. */
    public int getTotalSize() {
        // Returns 0 before any successful check.
        return mPreferences.getInt(KEY_TOTAL_SIZE, 0);
    }

    public int getDownloadLength() {
        return mDownloadLength;
    }

    /** The new version's versionCode, which names its download file. */
    public String getClientVersion() {
        // Returns "0" before any check, which would give a download file named with _0.
        return String.valueOf(mPreferences.getInt(KEY_NEW_VERSION, 0));
    }

    public SharedPreferences getClientVersionInfoPreferences() {
        return mVersionInfoPreferences;
    }
}
