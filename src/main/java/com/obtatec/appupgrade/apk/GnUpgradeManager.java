/*
 * Coordinates app upgrades for other installed packages ("clients"). Each client package name is
 * registered with its own GnAppUpgradeImple plus per-client notification and intent data. Check,
 * download and install work is queued on the shared ThreadPoolManager. Results come back through
 * the single mCallBack, which turns state and error codes into toasts, progress notifications,
 * messages to a client handler and broadcasts, and chains steps such as download into install. A
 * client must be registered through addClient or addClientNotNormal before startCheck,
 * startDownLoad, startInstall or showNotification is used, because those look the client up and
 * use the result directly.
 */
package com.obtatec.appupgrade.apk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.obtatec.appupgrade.R;
import com.obtatec.appupgrade.common.GnAppUpgradeImple;
import com.obtatec.appupgrade.common.IGnAppUpgrade;
import com.obtatec.appupgrade.common.MSG;
import com.obtatec.appupgrade.common.utils.LogUtils;
import com.obtatec.appupgrade.common.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton: all registered clients share one NotificationManager, one
 * Notification.Builder and one mIsAuto flag.
 */
public class GnUpgradeManager {
	private static final String TAG = "GnUpgradeBaseApk";
	private static GnUpgradeManager sGnUpgradeManager = null;
	/**
	 * Each entry is a one-key map from a client package name to its AppInfo; lookups scan the list
	 * linearly, and the list itself is the lock for changes to it.
	 */
	private List<Map<String, AppInfo>> mAppInfoList = new ArrayList<Map<String, AppInfo>>();
	private NotificationManager mNotificationManager = null;
	private Notification mNotification = null;
	private Notification.Builder mBuilder;
	private Context mContext = null;
	private ThreadPoolManager mThreadPoolManager = null;
	/**
	 * Set by the most recent startCheck for any client, and read when a check reports no new
	 * version.
	 */
	private boolean mIsAuto = true;
	/**
	 * While true, check results are left to the open activity instead of being broadcast to the
	 * client.
	 */
	private boolean mActivityRunning = false;
	private static final String ACTION_CHECK_UPDATE_RESULT = "action_appupgrade_check_update_result";
    /**
     * Per-client data; showNotification fills in the launch intent, main activity name and
     * PendingIntent lazily and keeps them here.
     */
    public static class AppInfo{
    	GnAppUpgradeImple mGnAppUpgradeImple = null;
    	PendingIntent mPendingIntent = null;
    	Intent mIntent = null;
    	Handler mHandler = null;
    	String mMainActivity = null;
    	/**
    	 * Set to the client name's hashCode so each client's progress notification keeps a stable
    	 * id, e.g. "ab" gives 97*31+98 = 3105.
    	 */
    	int mNotificationId = 0;
    }
	/**
	 * Only the context of the first call is kept; contexts passed to later calls are ignored.
	 */
	public static GnUpgradeManager getInstance(Context context) {
		if(sGnUpgradeManager == null) {
			sGnUpgradeManager = new GnUpgradeManager(context);
		}
		return sGnUpgradeManager;
	}

	private GnUpgradeManager(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE); 
		mBuilder = new Notification.Builder(mContext);
		mThreadPoolManager = ThreadPoolManager.getInstance();
	}
	
	/**
	 * Registers the client when the name is new and its context can be obtained, then starts a
	 * check for it; a repeated name reuses the existing entry, and a new name without a context
	 * starts nothing.
	 */
	public synchronized void addClient(String clientName, boolean isAuto) {
		if(clientName != null && clientName.length() != 0) {
			Context clientContext = GnAppUpgradeImple.getClientContext(mContext,
					clientName);
			// 判断是否已经开始检查的包名是否存在
			if (getClientIndex(clientName) == -1) {
				if (clientContext != null) {
					try {
						Map<String, AppInfo> map = new HashMap<String, AppInfo>();
						GnAppUpgradeImple base = new GnAppUpgradeImple();
						// The shared mCallBack is handed to every client's implementation, so all
						// clients report back through the same switch.
						base.initial(mCallBack, mContext, clientName);
						AppInfo appInfo = new AppInfo();
						appInfo.mNotificationId = clientName.hashCode();
						appInfo.mGnAppUpgradeImple = base;
						map.put(clientName, appInfo);
						synchronized (mAppInfoList) {
							mAppInfoList.add(map);
						}
					} catch (NullPointerException e) {
						Log.e(TAG, "Parameter is null");
						return;
					}
				} else {
					return;
				}
			} else {
				LogUtils.logd(TAG, TAG + "addClient() client already exists");
			}
			startCheck(clientName, isAuto);
		}
	}

	/**
	 * Returns the existing implementation for a known client, or registers a new one without
	 * starting any check; gives null for an empty name or for a package whose context cannot be
	 * obtained.
	 */
	public synchronized GnAppUpgradeImple addClientNotNormal(String clientName) {
		if (clientName != null && clientName.length() != 0) {
			if (getClientIndex(clientName) != -1) {
				AppInfo appInfo = getClientAppInfo(clientName);
				return appInfo.mGnAppUpgradeImple;
			} else {
				Context clientContext = GnAppUpgradeImple.getClientContext(
						mContext, clientName);
				if (clientContext != null) {
					try {
						Map<String, AppInfo> map = new HashMap<String, AppInfo>();
						GnAppUpgradeImple base = new GnAppUpgradeImple();
						base.initial(mCallBack, mContext, clientName);
						AppInfo appInfo = new AppInfo();
						appInfo.mNotificationId = clientName.hashCode();
						appInfo.mGnAppUpgradeImple = base;
						map.put(clientName, appInfo);
						synchronized (mAppInfoList) {
							mAppInfoList.add(map);
						}
						return base;
					} catch (NullPointerException e) {
						Log.e(TAG, "Parameter is null");
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Asks the client's implementation for a check task and queues it; when the task is null
	 * nothing is queued, but mIsAuto is still updated.
	 */
	public void startCheck(String clientName, boolean isAuto) {
		Runnable checkRunnable = null;
		AppInfo appInfo = getClientAppInfo(clientName);
		checkRunnable = appInfo.mGnAppUpgradeImple.checkApkVersion(isAuto);
		mIsAuto = isAuto;
		if (checkRunnable != null) {
			if(!mThreadPoolManager.isStop()) {
				mThreadPoolManager.addTask(checkRunnable);
			} else {
				mThreadPoolManager = ThreadPoolManager.getInstance();
				mThreadPoolManager.addTask(checkRunnable);
			}
		}
	}
	
	/**
	 * Queues the task from getInstallRunnable; nothing is queued while the client's install flag
	 * is set.
	 */
	public void startInstall(String clientName) {
		Runnable installRunnable = getInstallRunnable(clientName);
		if(installRunnable != null) {
			if(!mThreadPoolManager.isStop()) {
				mThreadPoolManager.addTask(installRunnable);
			} else {
				mThreadPoolManager = ThreadPoolManager.getInstance();
				mThreadPoolManager.addTask(installRunnable);
			}
		}
	}
	
	/**
	 * Builds the install task but does not run it, and returns null if the client is already
	 * installing. When the task runs, the flag is set first and cleared on every early exit; after
	 * a real install attempt, PackageInstallObserver clears it.
	 */
	public Runnable getInstallRunnable(String clientName) {
		Runnable installRunnable = null;
		Log.d(TAG, TAG + "GnAppUpgradeManger startInstall()");
		final GnAppUpgradeImple gnAppUpgradeImple = getClientAppInfo(clientName).mGnAppUpgradeImple;
		if(!gnAppUpgradeImple.getInstalling()) {
			installRunnable = new Thread(new Runnable() {
				@Override
				public void run() {
					gnAppUpgradeImple.setInstalling(true);
					String filePath = Utils.getDownloadFilePath(clientName, gnAppUpgradeImple
							.getClientVersion());
					LogUtils.log(TAG, LogUtils.getThreadName() + "filePath = " + filePath);
					// No downloaded file for the client's version: the state goes back to
					// READY_TO_DOWNLOAD and message 10010 goes to the client's own handler.
					if (filePath == null) {
						gnAppUpgradeImple
								.setStatus(GnAppUpgradeImple.State.READY_TO_DOWNLOAD);
						gnAppUpgradeImple
								.sendMessageToMyHandler(MSG.NOTIFY_FILE_NOT_EXISTS);
						gnAppUpgradeImple.setInstalling(false);
					} else {
						PackageManager pm = mContext.getPackageManager();
						Uri packageUri = Uri.parse(filePath);
						// The archive must be this client's package and signed exactly like the
						// installed copy before installation is attempted; otherwise message 10012
						// reports the failure.
						if (!isArchiveOfClient(pm, packageUri.getPath(), clientName)) {
							Log.e(TAG, "getInstallRunnable() archive does not match " + clientName);
							gnAppUpgradeImple.setInstalling(false);
							gnAppUpgradeImple.sendMessageToMyHandler(MSG.INSTALL_FAILED);
							return;
						}
						gnAppUpgradeImple
								.setStatus(GnAppUpgradeImple.State.INSTALLING);
						// The install outcome arrives asynchronously in
						// PackageInstallObserver.packageInstalled.
						android.content.pm.HiddenPackageManager.installPackage(pm, packageUri,
								new PackageInstallObserver(), PackageManager.INSTALL_REPLACE_EXISTING,
								clientName);
					}
		
				}
			});
		}
		return installRunnable;
	}

	/**
	 * Returns true only when the archive parses, names clientName, carries at least one signature,
	 * and has the same signature set as the installed package. Comparing HashSets ignores order
	 * and duplicates. A null path, an unparseable archive, a package that is not installed, or
	 * null signatures all give false.
	 */
	private boolean isArchiveOfClient(PackageManager pm, String archivePath, String clientName) {
		if (archivePath == null) {
			return false;
		}
		PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
		if (archive == null || !clientName.equals(archive.packageName)
				|| archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(clientName, PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	/**
	 * Receives the install result, clears the installing flag that the install task set, and
	 * forwards 10011 or 10012 to the client's handler.
	 */
	private class PackageInstallObserver extends IPackageInstallObserver.Stub {

		@Override
		public void packageInstalled(String packageName, int returnCode) {
			int messageId = 0;
			Log.d(TAG, "packageInstalled() packageName = " + packageName
					+ " returnCode = " + returnCode);
			// The package name reported by the installer serves as the client key; it matches the
			// clientName passed to installPackage.
			GnAppUpgradeImple gnAppUpgradeImple = getClientAppInfo(packageName).mGnAppUpgradeImple;
			gnAppUpgradeImple.setInstalling(false);
			if (returnCode == PackageManager.INSTALL_SUCCEEDED) {
				messageId = MSG.INSTALL_COMPLETE;
			} else {
				messageId = MSG.INSTALL_FAILED;
			}
			gnAppUpgradeImple.sendMessageToMyHandler(messageId);
		}
	}
	/**
	 * Shows the progress notification at 0 before queuing the download task, so it appears before
	 * the first progress callback.
	 */
	public void startDownLoad(String clientName) {
		showNotification(0, clientName, false);
		Runnable downLoadRunnable = null;
		AppInfo appInfo = getClientAppInfo(clientName);
		downLoadRunnable = appInfo.mGnAppUpgradeImple.downLoadApk();
		if (downLoadRunnable != null) {
			if(!mThreadPoolManager.isStop()) {
				mThreadPoolManager.addTask(downLoadRunnable);
			} else {
				mThreadPoolManager = ThreadPoolManager.getInstance();
				mThreadPoolManager.addTask(downLoadRunnable);
			}
		}
	}

	/**
	 * Single dispatcher for every client's callbacks: clientName selects the AppInfo, and codes
	 * without a case are ignored.
	 */
	private IGnAppUpgrade.CallBack mCallBack = new IGnAppUpgrade.CallBack() {

		@Override
		public void onOperationStateChange(int state, String clientName) {
			Log.d(TAG, "onOperationStateChange state = " + state
					+ " mActivityRunning = " + mActivityRunning);
			// The broadcast action is the client's package name plus a fixed suffix, e.g. client
			// "com.example.app" gets "com.example.app.action_appupgrade_check_update_result".
			Intent intent = new Intent(clientName + "."
					+ ACTION_CHECK_UPDATE_RESULT);
			Message msg = new Message();
			switch (state) {
			case GnAppUpgradeImple.HAS_NEW_VERSION:
				// 如果界面直接调用的是发请求
				msg.what = GnAppUpgradeImple.HAS_NEW_VERSION;
				sendMessageToActivity(clientName, msg);
				// falls through
			case 5:
			case MSG.CONTINUE_DOWNLOADING:
				// Reached from cases 1, 5 and 10019; the client gets a true result broadcast only
				// while no activity is running.
				if (!mActivityRunning) {
					sendBroadcastToClient(intent, true);
				}
				break;
			case GnAppUpgradeImple.HAS_NOT_NEW_VERSION:
				// The check found no new version: a user-started check tells the activity and
				// shows a toast, while an automatic one just unregisters the client quietly.
				if (!mIsAuto) {
					msg.what = GnAppUpgradeImple.HAS_NOT_NEW_VERSION;
					sendMessageToActivity(clientName, msg);
					showToast(clientName, GnAppUpgradeImple.HAS_NOT_NEW_VERSION);
				} else {
					removeClient(clientName);
				}
				break;
			case GnAppUpgradeImple.DOWNLOAD_COMPLETE:
				// The download finished: the progress notification is cancelled and installation
				// starts right away.
				showNotification(0, clientName, true);
				msg.what = MSG.DOWNLOAD_COMPLETE;
				showToast(clientName, MSG.DOWNLOAD_COMPLETE);
				startInstall(clientName);
				sendMessageToActivity(clientName, msg);
				break;
			case 4:
				// Chains straight into the download for this client.
				startDownLoad(clientName);
				break;
			case MSG.START_DOWNLOAD:
				Log.d(TAG, "start download");
				showToast(clientName, MSG.START_DOWNLOAD);
				break;
			case MSG.INSTALL_COMPLETE:
				showToast(clientName, state);
				break;
			case MSG.START_INSTALL:
				// Starts installation without the notification, toast and activity message that
				// case 3 adds.
				startInstall(clientName);
				break;
			case MSG.SHOW_CHECKING_DIALOG:
				if (!mActivityRunning) {
					sendBroadcastToClient(intent, true);
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onError(int error, String clientName) {
			Log.d(TAG, "GnUpgradeBaseApkaddclient error = " + error);
			// Every error first removes the client's progress notification.
			mNotificationManager.cancel(getClientAppInfo(clientName).mNotificationId);
			Intent intent = new Intent(clientName + "."
					+ ACTION_CHECK_UPDATE_RESULT);
			Message msg = new Message();
			switch (error) {
			// Error codes are translated into toast codes, e.g. 100 shows the text for 10007 and
			// 101 the no-sdcard text for 10008; only these two also send a message to the
			// activity.
			case GnAppUpgradeImple.ERROR_NETWORK:
				showToast(clientName, MSG.NOTIFY_DOWNLOAD_NETWORK_ERROR);
				msg.what = MSG.NOTIFY_DOWNLOAD_NETWORK_ERROR;
				sendMessageToActivity(clientName, msg);
				break;
			case GnAppUpgradeImple.ERROR_NO_STORAGE:
				showToast(clientName, MSG.NOTIFY_NO_SDCARD);
				intent.putExtra("reason", "no_sdcard");
				sendBroadcastToClient(intent, false);
				msg.what = MSG.NOTIFY_NO_SDCARD;
				sendMessageToActivity(clientName, msg);
				break;
			case GnAppUpgradeImple.ERROR_NO_SPACE:
				showToast(clientName, MSG.NOTIFY_DISK_NOSPACE);
				intent.putExtra("reason", "dick_nospace");
				sendBroadcastToClient(intent, false);
				break;
			case GnAppUpgradeImple.ERROR_DOWNLOAD:
				showToast(clientName, GnAppUpgradeImple.ERROR_DOWNLOAD);
				break;
			case MSG.NOTIFY_REMOTE_FILE_NOTFOUND:
				showToast(clientName, MSG.NOTIFY_REMOTE_FILE_NOTFOUND);
				break;
			case MSG.INSTALL_FAILED:
				showToast(clientName, MSG.INSTALL_FAILED);
				break;
			default:
				break;
			}
		}

		@Override
		public void onDownLoading(int totalSize, int loadedSize,
				String clientName) {
			Message msg = new Message();
			// The bar's maximum comes from getTotalSize of the client's implementation; the
			// activity receives loadedSize in arg1.
			showNotification(loadedSize, clientName, false);
			msg.what = MSG.DOWNLOAD_PROGRESS;
			msg.arg1 = loadedSize;
			sendMessageToActivity(clientName, msg);
		}

	};

	/**
	 * Linear scan of the one-key maps; returns null for a null or empty name or for an
	 * unregistered client.
	 */
	public AppInfo getClientAppInfo(String clientName) {
		if (clientName != null && clientName.length() != 0) {
			synchronized (mAppInfoList) {
				Iterator<Map<String, AppInfo>> it = mAppInfoList.iterator();
				while (it.hasNext()) {
					Map<String, AppInfo> map = it.next();
					if (map.containsKey(clientName)) {
						LogUtils.logd(TAG, "getClient() index = "
								+ mAppInfoList.indexOf(map) + "clientName = "
								+ clientName);
						return map.get(clientName);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Position of the client's map in mAppInfoList, or -1 when the client is absent or the name is
	 * empty; removeClient uses this index to delete the entry.
	 */
	private int getClientIndex(String clientName) {
		int index = -1;
		if (clientName != null && clientName.length() != 0) {
			synchronized (mAppInfoList) {
				for (int i = 0; i < mAppInfoList.size(); i++) {
					if (mAppInfoList.get(i).containsKey(clientName)) {
						index = i;
						LogUtils.logd(TAG, "getClientIndex() " + clientName
								+ "index = " + index);
						return index;
					}
				}
			}
			LogUtils.logd(TAG, "getClientIndex() " + clientName + "index = "
					+ index);
		}
		return index;
	}

	/**
	 * Maps a code to a message and shows it briefly; codes without a case leave the text empty and
	 * show nothing. Several messages start with the client's name from Utils.getPackageName.
	 */
	private void showToast(String clientName, int state) {
		String showInfo = "";
		switch (state) {
		case MSG.DOWNLOAD_COMPLETE:
			showInfo = Utils
					.getPackageName(GnAppUpgradeImple.getClientContext(mContext,
									clientName))
					+ mContext
							.getString(R.string.download_complete_message);
			break;
		case MSG.NOTIFY_FILE_ERROR:
			showInfo = mContext.getString(R.string.gn_network_error);
			break;
		case MSG.NOTIFY_DISK_NOSPACE:
			showInfo = mContext.getString(R.string.gn_no_enough_space);
			break;
		case GnAppUpgradeImple.HAS_NOT_NEW_VERSION:
			showInfo = mContext.getString(R.string.current)
					+ Utils.getPackageName(GnAppUpgradeImple.getClientContext(mContext, clientName))
					+ mContext.getString(R.string.no_new_version);
			break;
		case MSG.NOTIFY_DOWNLOAD_NETWORK_ERROR:
			showInfo = mContext.getString(R.string.gn_network_error);
			break;
		case MSG.NOTIFY_NO_SDCARD:
			showInfo = mContext.getString(R.string.no_sdcard);
			break;
		case MSG.NOTIFY_FILE_NOT_EXISTS:
			showInfo = mContext.getString(R.string.download_file_not_find);
			break;
		case MSG.START_DOWNLOAD:
			showInfo = Utils.getPackageName(GnAppUpgradeImple.getClientContext(mContext, clientName))
					+ mContext.getString(R.string.start_download);
			break;
		case MSG.NOTIFY_REMOTE_FILE_NOTFOUND:
			showInfo = mContext.getString(R.string.upgrade_failed);
			break;
		case MSG.INSTALL_COMPLETE:
			showInfo = Utils.getPackageName(GnAppUpgradeImple.getClientContext(mContext, clientName))
					+ mContext.getString(R.string.install_complete);
			break;
		case MSG.INSTALL_FAILED:
			showInfo = Utils.getPackageName(GnAppUpgradeImple.getClientContext(mContext, clientName))
					+ mContext.getString(R.string.install_failed);
			break;
		case GnAppUpgradeImple.ERROR_DOWNLOAD:
			showInfo = Utils.getPackageName(GnAppUpgradeImple.getClientContext(mContext, clientName))
					+ mContext.getString(R.string.error_upgrading);
			break;
		default:
			break;
		}
		if (!showInfo.equals("")) {
			Toast.makeText(mContext, showInfo, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * With isCanceled set, the client's notification is removed. Otherwise the shared builder is
	 * given this client's title, text, icon and progress and posted under the client's id, so each
	 * client replaces only its own notification.
	 */
	public void showNotification(int progress, String clientName, boolean isCanceled) {
		AppInfo appInfo = getClientAppInfo(clientName);
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (isCanceled) {
			mNotificationManager.cancel(getClientAppInfo(clientName).mNotificationId);
		} else {
			mBuilder.setContentTitle(mContext.getString(R.string.upgrade_title));
			mBuilder.setContentText(Utils.getPackageName(GnAppUpgradeImple.getClientContext(mContext, clientName)));
			mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
			mBuilder.setProgress(getClientAppInfo(clientName).mGnAppUpgradeImple.getTotalSize(), progress,
					false);
			mBuilder.setOngoing(true);
			if(appInfo.mIntent == null) {
				appInfo.mIntent = new Intent(Intent.ACTION_MAIN);
				appInfo.mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			}
			// The main activity and PendingIntent are looked up once per client and cached in
			// AppInfo; without a main activity, the shared builder's content intent is cleared.
			if(appInfo.mMainActivity == null) {
				appInfo.mMainActivity = Utils.getMainActivityOfPackage(GnAppUpgradeImple.getClientContext(mContext, clientName));
			}
			if(appInfo.mMainActivity!= null && appInfo.mMainActivity.length()!= 0) {
				appInfo.mIntent.setComponent(new ComponentName(clientName, appInfo.mMainActivity));
				if(appInfo.mPendingIntent == null) {
					// Request code 0 and flags 0 are used for every client; the pending intents
					// stay distinct because their components differ.
					appInfo.mPendingIntent = PendingIntent.getActivity(mContext, 0, appInfo.mIntent, 0);
				}
				mBuilder.setContentIntent(appInfo.mPendingIntent);
			} else {
				mBuilder.setContentIntent(null);
				Log.e(TAG, "showNotification() activity is null");
			}
			mNotification = mBuilder.getNotification();
			mNotificationManager.notify(getClientAppInfo(clientName).mNotificationId, mNotification);
		}
	}

	/**
	 * Adds the result extra and a fixed category before broadcasting, so only receivers whose
	 * filter matches both the action and the category receive it.
	 */
	private void sendBroadcastToClient(Intent intent, boolean result) {
		intent.putExtra("result", result);
		intent.addCategory("com.obtatec.appupgrade");
		mContext.sendBroadcast(intent);
		Log.d(TAG, "sendBroadcastToClient() intent hasExtra " + intent.hasExtra("result"));

	}
	
	/**
	 * Clears and drops the client's entry; a later addClient for the same name creates a fresh
	 * implementation.
	 */
	public synchronized void removeClient(String clientName) {
		if(mAppInfoList.size() != 0) {
			synchronized (mAppInfoList) {
				int index = getClientIndex(clientName);
				if(index != -1) {
					Map<String, AppInfo> map = mAppInfoList.get(index);
					map.clear();
					mAppInfoList.remove(index);
				}
			}
		}
	}
	
	/**
	 * Copies what and arg1 into a message obtained from the client's handler so that handler
	 * receives it; nothing is sent for an unknown client or one without a handler.
	 */
	private void sendMessageToActivity(String clientName, Message msg) {
		AppInfo appInfo = getClientAppInfo(clientName);
		if(appInfo != null) {
			if(appInfo.mHandler!= null) {
				Message newMsg = getClientAppInfo(clientName).mHandler.obtainMessage();
				newMsg.what = msg.what;
				newMsg.arg1 = msg.arg1;
				newMsg.sendToTarget();
			}
		}
	}
	/**
	 * True when the package manager knows clientName; a missing package or a null manager gives
	 * false.
	 */
	public static boolean isRightPackageName(Context context, String clientName) {
		try {
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				pm.getPackageInfo(clientName, PackageManager.GET_META_DATA);
			} else {
				LogUtils.loge(TAG, "isRightPackageName() PackageManager is null");
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.loge(TAG, "isRightPackageName() clientName : " + clientName + 
					"e = " + e.toString());
			return false;
		}
		return true;
	}
	public void setIsActivityRunning(boolean isRunning) {
		mActivityRunning = isRunning;
	}
	public boolean isAuto() {
		return mIsAuto;
	}
}
