/*
 * Runs the upgrade dialogs for one client app, named by the "package" string extra of the
 * launching intent. onCreate checks that package, gets or creates its GnAppUpgradeImple from the
 * shared GnUpgradeManager, marks the activity as running and registers a package receiver.
 * onResume reads the client's current state and picks a dialog: the optional prompt, the forced
 * prompt, download progress or a checking spinner, or else it finishes. The manager reaches
 * MyHandler, which onResume installs on the client's app info, and the handler swaps the spinner
 * for a prompt, pushes progress, shows toasts or closes the screen. mShowingDialogId records the
 * dialog on screen so onStop can dismiss it, and onDestroy clears the running flag and unregisters
 * the receiver.
 */
package com.obtatec.appupgrade.apk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.appupgrade.R;
import com.obtatec.appupgrade.common.GnAppUpgradeImple;
import com.obtatec.appupgrade.common.MSG;
import com.obtatec.appupgrade.common.NewVersion;
import com.obtatec.appupgrade.common.utils.LogUtils;
import com.obtatec.appupgrade.common.utils.Utils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * The activity is also the key listener for the new-version and checking dialogs, so Back in
 * either of them closes the whole screen.
 */
public class UpgradeDialogActivity extends Activity implements DialogInterface.OnKeyListener {

    /**
     * This key names the intent extra that carries the client package name read in onCreate.
     */
    private static final String PACKAGE_NAME = "package";

    private static final String TAG = "UpgradeDialogActivity";

    /**
     * Every manager call, preference lookup and broadcast match is keyed on this name; a null or
     * empty value makes onCreate finish at once.
     */
    private String mClientName = null;

    /**
     * This is the client's upgrade state: status, force mode, notify flag, version info and sizes.
     * It stays null if onCreate finishes early, and onResume then retries addClientNotNormal.
     */
    private GnAppUpgradeImple mGnAppUpgradeImple = null;

    /**
     * The manager is fetched with the application context, so it is not tied to this activity's
     * lifetime.
     */
    private GnUpgradeManager mUpgradeManager = null;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so its
     * messages run on that thread and can touch the dialogs directly.
     */
    private MyHandler mHandler = new MyHandler();
    
    /**
     * The checking spinner is kept here so message 10007 can test whether it is still on screen
     * before finishing.
     */
    private ProgressDialog mCheckingDialog;
    
    /**
     * This is the context of the client package, used only to read its display name for dialog
     * titles.
     */
    private Context mClientContext = null;

    /**
     * These ids go to showDialog and select a branch in onCreateDialog; the managed dialog for
     * each id is built once and reused on later shows.
     */
    private static final int DIALOG_ID_NEW_VERSION = 1;
    
    private static final int DIALOG_ID_FORCE_UPDATE = 2;
    
    private static final int DIALOG_ID_DOWNLOAD_PROGRESS = 3;
    
    private static final int DIALOG_ID_DOWNLOAD_COMPLETE = 4;
    
    private static final int DIALOG_ID_CHECKING = 5;

    /**
     * -1 means no dialog is on screen. onPrepareDialog sets it, and button handlers and
     * dissmissDialog reset it so onStop does not dismiss a dialog twice.
     */
    private int mShowingDialogId = -1;

    /**
     * This flag lets onDestroy unregister only when onCreate got far enough to register, because
     * an early finish skips registration.
     */
    private boolean mRegisterReceiver = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logd("UpgradeDialogActivityonCreate");

        mClientName = getIntent().getStringExtra(PACKAGE_NAME);

        if (mClientName == null || mClientName.length() == 0) {
            // With no package name nothing can be looked up, so the activity closes before
            // touching the manager.
            Loge("onCreate() package name = null");
            finish();
            return;
        }
        
        //clientName 合法性判断
        if(!GnUpgradeManager.isRightPackageName(this,mClientName)){
            // The else branch below holds all remaining setup, so a package that is not installed
            // ends here without a return.
            Loge("onCreate() clientName is not right , package not exists ");
            finish();
        } else {
            mUpgradeManager = GnUpgradeManager.getInstance(getApplicationContext());

            // A client unknown to the manager is registered on the spot through
            // addClientNotNormal; a null result means it could not be added and the activity
            // closes.
            if (mUpgradeManager.getClientAppInfo(mClientName) == null) {
                Logd("onCreate() getClient(" + mClientName + ") is null");
                mGnAppUpgradeImple = mUpgradeManager
                        .addClientNotNormal(mClientName);
                if (null == mGnAppUpgradeImple) {
                    Loge("onCreate() addClientNotNormal (" + mClientName
                            + ") is null");
                    finish();
                    return;
                }
            } else {
                mGnAppUpgradeImple = mUpgradeManager.getClientAppInfo(mClientName).mGnAppUpgradeImple;
            }

            // This is paired with setIsActivityRunning(false) in onDestroy, which runs even when
            // later steps fail.
            mUpgradeManager.setIsActivityRunning(true);
            
            mClientContext = GnAppUpgradeImple.getClientContext(this, mClientName);

            // The flag stops a second registration of the same receiver and tells onDestroy
            // whether unregistering is needed.
            if (!mRegisterReceiver) {
                //监听程序卸载消息和重启消息
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED);//当用户重新启动一个包，该包的所有内容均被重启后的广播
                intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
                intentFilter.addDataScheme("package");// 拦截了data属性，要不接不到ACTION_PACKAGE_REMOVED。
                
                // The receiver sees restarts, removals and changes of any package and then filters
                // by mClientName itself.
                registerReceiver(mBroadcastReceiver, intentFilter);
                
                mRegisterReceiver = true;
            }

            mGnAppUpgradeImple.getStatus();

        }

    }

    @Override
    public void onResume() {
        // onResume runs after onCreate and again whenever the screen returns to the front, so the
        // dialog is chosen afresh from the client's current state each time.
        super.onResume();
        
        Logd("UpgradeDialogActivityonResume");
        
        if (mGnAppUpgradeImple == null) {
            mGnAppUpgradeImple = mUpgradeManager
                    .addClientNotNormal(mClientName);
        }
        
        GnAppUpgradeImple.State state = mGnAppUpgradeImple.getStatus();
        
        final boolean isForceMode = mGnAppUpgradeImple.isForceMode();
        final boolean isNotify = mGnAppUpgradeImple.isNotify();
        
        Log.d(TAG, "UpgradeDialogActivityonResume , state = " + state + "isForceMode " + isForceMode + "isNotify " + isNotify);
                
        // The handler is installed on every resume, so a newly created instance replaces an older
        // one as the receiver of manager messages.
        mUpgradeManager.getClientAppInfo(mClientName).mHandler = mHandler;

        // Force mode wins. A non-forced prompt appears only when the user asked to be notified or
        // auto mode is off; otherwise this branch shows nothing.
        if (state == GnAppUpgradeImple.State.READY_TO_DOWNLOAD) { // 提示是否下载对话框
            if (isForceMode) {
                tryShowDialog(DIALOG_ID_FORCE_UPDATE);
            } else if (isNotify || !mUpgradeManager.isAuto()) {
                tryShowDialog(DIALOG_ID_NEW_VERSION);
            }
        } else if (state == GnAppUpgradeImple.State.DOWNLOADING) { // 下载中
            mUpgradeManager.startDownLoad(mClientName);
            
            if (isForceMode) {
                tryShowDialog(DIALOG_ID_DOWNLOAD_PROGRESS);
                // The progress dialog is built once, so on later resumes its bar would keep the
                // old value; the current download length brings it up to date.
                if (mShowProgressDialog != null) {
                    mShowProgressDialog.setProgress(mGnAppUpgradeImple
                            .getDownloadLength());
                }
            } else {
                // A non-forced download goes on without UI, so any visible dialog is dismissed and
                // the screen closes.
                dissmissDialog(mShowingDialogId);
                finish();
            }

        } else if (state == GnAppUpgradeImple.State.CHECKING && !mUpgradeManager.isAuto()) {//checking
            tryShowDialog(DIALOG_ID_CHECKING);
        } else { // 直接退出
            finish();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // The dialog is dismissed on stop, and onResume shows the right one again from the state
        // at that time.
        Logd("UpgradeDialogActivityonStop");
        //退出时消除对应的对话框
        dissmissDialog(mShowingDialogId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logd("UpgradeDialogActivityonDestroy");
        // mUpgradeManager is still null if onCreate finished before getInstance was reached.
        if (mUpgradeManager != null) {
            mUpgradeManager.setIsActivityRunning(false);
            GnUpgradeManager.AppInfo appInfo = mUpgradeManager.getClientAppInfo(mClientName);
            if (appInfo != null && appInfo.mHandler == mHandler) {
                appInfo.mHandler = null;
            }
        }
        if (mRegisterReceiver) {
            this.unregisterReceiver(mBroadcastReceiver);
            mRegisterReceiver = false;
        }
    }

    /**
     * A reference is kept so the handler and onResume can update progress without going through
     * the dialog id.
     */
    private FileDownloadProgressDialog mShowProgressDialog;

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        
        // Without the client state or name no dialog can be built, so null is returned for every
        // id.
        if (mGnAppUpgradeImple == null || mClientName == null) {
            return dialog;
        }
        
        switch (id) {
            case DIALOG_ID_NEW_VERSION: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final String title = getResources().getString(R.string.upgrade_title_2);
                // Titles are the client's display name followed by the localized title text.
                builder.setTitle(Utils.getPackageName(mClientContext)+title);

                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                final View view = inflater.inflate(R.layout.gn_app_new_version_dialog, (ViewGroup)findViewById(R.id.gn_app_new_version_root));

                //从Preferences中读取新版本信息
                NewVersion clientVersionInfo = new NewVersion();
                // The version details shown come from the client's stored preferences, not from a
                // fresh query.
                clientVersionInfo.readDataFromPreferences(mGnAppUpgradeImple
                        .getClientVersionInfoPreferences());
                
                builder.setView(view);

                TextView nowVersionView = (TextView)view.findViewById(R.id.now_version_1);

                // getFileSize must hold a numeric byte count. Example: "5242880" / 1048576 = 5.0,
                // shown as "5.00MB"; 1500000 gives 1.4305, shown as "1.43MB".
                float size = Float.parseFloat(clientVersionInfo.getFileSize());
                final DecimalFormat df = new DecimalFormat("0.00");
                String fileSize = df.format(size / (1024 * 1024));

                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.now_version)).append(
                        Utils.getVersion(GnAppUpgradeImple.getClientContext(UpgradeDialogActivity.this, mClientName))).append("\n");
                sb.append(getString(R.string.new_version))
                        .append(clientVersionInfo.getDisplayVersion())
                        .append(" (" + getString(R.string.file_size) + " "+ fileSize + "MB)").append("\n\n");
                sb.append(getString(R.string.new_feature_desc)).append("\n");
                sb.append(clientVersionInfo.getReleaseNote()).append("\n\n");
                sb.append(getString(R.string.new_down_desc1)).append("\n");
                sb.append(getString(R.string.new_down_desc2)).append("\n");
                sb.append(getString(R.string.new_down_desc3)).append("\n");
                nowVersionView.setText(sb.toString());
                final CheckBox checkbox = (CheckBox)view.findViewById(R.id.CheckBox);
                // A checked box means do not notify again, so it shows the inverse of isNotify.
                checkbox.setChecked(!mGnAppUpgradeImple.isNotify());
                RelativeLayout rlCheckBox = (RelativeLayout)view.findViewById(R.id.rlCheckBox);
                // The whole row is the click target; each click flips the box and stores the
                // opposite value as the notify flag, keeping the two inverse.
                rlCheckBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (checkbox.isChecked()) {
                            checkbox.setChecked(false);
                            mGnAppUpgradeImple.setNotify(true);
                        } else {
                            checkbox.setChecked(true);
                            mGnAppUpgradeImple.setNotify(false);
                        }
                    }

                });

                builder.setPositiveButton(R.string.download_now,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Network is checked first and then storage, eMMC or SD card;
                                // either failure shows its toast and closes the screen without
                                // downloading.
                                if (!Utils.isNetworkAvailable(UpgradeDialogActivity.this)) {
                                    LogUtils.log(TAG, LogUtils.getThreadName() + "No network now,can not download....");
                                    showToast(MSG.NOTIFY_DOWNLOAD_NETWORK_ERROR);
                                    finish();
                                } else  if(Utils.checkEmmcMount(UpgradeDialogActivity.this) || Utils.checkSDCard()) {
                                    dialog.dismiss();
                                    // Clearing the id before finish stops onStop from dismissing
                                    // this dialog a second time.
                                    mShowingDialogId = -1;
                                    mUpgradeManager.startDownLoad(mClientName);
                                    finish();
                                } else {
                                    showToast(MSG.NOTIFY_NO_SDCARD);
                                    finish();
                                }
                            }
                        });
                builder.setNegativeButton(R.string.donot_download,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                // With cancel off, Back reaches onKey, which dismisses the dialog and finishes the
                // activity.
                builder.setCancelable(false);
                builder.setOnKeyListener(this);

                dialog = builder.create();

                break;
            }
            
            // In the forced prompt, cancel and Back only move the task to the background; the
            // activity stays alive, so the prompt comes back on the next resume.
            case DIALOG_ID_FORCE_UPDATE: {
                String title = getResources().getString(R.string.upgrade_title_2);

                dialog = new AlertDialog.Builder(this).setTitle(Utils
                        .getPackageName(mClientContext)+title).setMessage(R.string.alert_dialog_notify_upgrade)
                        .setNegativeButton(R.string.alert_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        UpgradeDialogActivity.this
                                                .moveTaskToBack(true);
                                        mShowingDialogId = -1;
                                   }
                                })
                        .setPositiveButton(R.string.download_now,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        if (!Utils.isNetworkAvailable(UpgradeDialogActivity.this)) {
                                            showToast(MSG.NOTIFY_DOWNLOAD_NETWORK_ERROR);
                                            UpgradeDialogActivity.this.moveTaskToBack(true);
                                        } else if(Utils.checkEmmcMount(UpgradeDialogActivity.this) || Utils.checkSDCard() ) {
                                            dialog.dismiss();
                                            mUpgradeManager.startDownLoad(mClientName);
                                            mShowingDialogId = -1;
                                            // After the download starts, the same activity
                                            // switches straight to the progress dialog instead of
                                            // finishing.
                                            showDialog(DIALOG_ID_DOWNLOAD_PROGRESS);
                                        } else {
                                            showToast(MSG.NOTIFY_NO_SDCARD);
                                            UpgradeDialogActivity.this.moveTaskToBack(true);
                                        }
                                    }
                                }).create();

                dialog.setCancelable(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            UpgradeDialogActivity.this.moveTaskToBack(true);
                            return true;
                        }
                        
                        return false;
                    }
                });
                
                break;
            }
            
            case DIALOG_ID_DOWNLOAD_PROGRESS: {
                
                int downloadedFileSize = 0;
                // A partial file from an earlier run seeds the bar, so a resumed download does not
                // start at zero. Its length is cast to int and must fit in int range.
                String outputPath = Utils.getDownloadFilePath(mClientName, mGnAppUpgradeImple.getClientVersion());
                if(outputPath != null) {
                    File downloadFile = new File(outputPath);
                    if (downloadFile.exists()) {
                        downloadedFileSize = (int) downloadFile.length();//已保存的文件大小
                    }
                }
                
                mShowProgressDialog = new FileDownloadProgressDialog(this);
                mShowProgressDialog.setTitle(Utils.getPackageName(mClientContext)+getString(R.string.progress_dialog));
                mShowProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The max is the client's total size, and message 10004 later sets absolute
                // progress against it.
                mShowProgressDialog.setMax(mGnAppUpgradeImple.getTotalSize());
                mShowProgressDialog.setProgress(downloadedFileSize);
               
                mShowProgressDialog.setCancelable(false);
                // OK and Back only send the task to the background; the download is not stopped
                // here.
                mShowProgressDialog.setButton(getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int id) {
                        UpgradeDialogActivity.this.moveTaskToBack(true);
                    }
                }); 

                mShowProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            UpgradeDialogActivity.this.moveTaskToBack(true);
                            return true;
                        }
                        return false;
                    }
                });

                
                dialog = mShowProgressDialog;
                
                break;
            }
            
            case DIALOG_ID_DOWNLOAD_COMPLETE: {
                AlertDialog.Builder builderDownComplete = new AlertDialog.Builder(this);
                builderDownComplete.setTitle(R.string.download_complete_title);
                builderDownComplete.setMessage(getString(R.string.download_complete_message, Utils.getPackageName(mClientContext))+Utils.getPackageName(mClientContext));
                builderDownComplete.setPositiveButton(R.string.upgrade_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mShowingDialogId = -1;
                        
                        // Installing leaves the activity open; only the negative button or a later
                        // message finishes it.
                        mUpgradeManager.startInstall(mClientName);
                    }
                });
                
                builderDownComplete.setNegativeButton(R.string.donot_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.log(TAG, LogUtils.getThreadName() + " Do not upgrade now!");
                        mShowingDialogId = -1;
                        dialog.dismiss();
                        finish();
                    }
                });
                
                builderDownComplete.setCancelable(false);
                builderDownComplete.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if(keyCode == KeyEvent.KEYCODE_BACK) {
                            UpgradeDialogActivity.this.moveTaskToBack(true);
                            return true;
                        }
                        
                        return false;
                    }
                });
                
                dialog = builderDownComplete.create();
                
                break;
            }
            
            // This spinner waits for the check result, and message 1 replaces it with a prompt.
            // Back goes through onKey and closes the screen.
            case DIALOG_ID_CHECKING: {
                ProgressDialog checkingDialog = new ProgressDialog(this);
                checkingDialog.setMessage(getResources().getString(R.string.checking_message));
                checkingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                checkingDialog.setCancelable(false);
                checkingDialog.setOnKeyListener(this);
                dialog = mCheckingDialog = checkingDialog;
                break;
            }
                
            default:
                break;
        }
        
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id,Dialog dialog) {
        // The id is recorded on every show, including reused dialogs, so onStop knows which one to
        // dismiss.
        mShowingDialogId = id;
        super.onPrepareDialog(id, dialog);
        // The notify checkbox row is hidden when auto mode is off, because onResume then shows
        // this prompt whatever the notify flag says.
        if (id == DIALOG_ID_NEW_VERSION) {
           
           RelativeLayout view = (RelativeLayout) dialog.findViewById(R.id.rlCheckBox);
           if (!mUpgradeManager.isAuto()) {
               view.setVisibility(View.GONE);
           }
        }
    }
    
    /**
     * -1 is a no-op. The progress dialog is dismissed through its own reference, then
     * Activity.dismissDialog is called, which throws when no dialog with that id was ever shown;
     * that case is caught and only logged.
     */
    private void dissmissDialog(int dialogId) {
        LogUtils.logd("UpgradeDialogActivity", "mClientName ="+mClientName+" dissmissDialog() id = " + dialogId);
        if (dialogId != -1) {
            if (dialogId == DIALOG_ID_DOWNLOAD_PROGRESS && mShowProgressDialog != null) {
                mShowProgressDialog.dismiss();
                mShowingDialogId = -1;
            }
            try{
                dismissDialog(dialogId);
                mShowingDialogId = -1;
            } catch (Exception e) {
                LogUtils.loge("UpgradeDialogActivity", "mClientName ="+mClientName+" dissmissDialog() id = " + dialogId + " failed");
            }
           
        }
    }

    /**
     * Both log helpers prefix each message with the client name so log lines from different
     * clients can be told apart.
     */
    private void Loge(String msg) {
        LogUtils.loge("UpgradeDialogActivity", "mClientName " + mClientName + " " + msg);
    }

    private void Logd(String msg) {
        LogUtils.logd("UpgradeDialogActivity", "mClientName " + mClientName + " " + msg);
    }

    /**
     * Messages arrive from the manager after onResume installs this handler; the codes are used as
     * they stand.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	
            switch (msg.what) {
                // The check has produced a result: the spinner is dismissed and the forced or the
                // optional prompt follows, depending on the client's force mode.
                case GnAppUpgradeImple.HAS_NEW_VERSION: {
                    dissmissDialog(DIALOG_ID_CHECKING);
                    
                    if (mGnAppUpgradeImple.isForceMode()) { // 强制更新
                        tryShowDialog(DIALOG_ID_FORCE_UPDATE);
                    } else {
                        tryShowDialog(DIALOG_ID_NEW_VERSION);
                    }
                    
                    break;
                }
                
                case GnAppUpgradeImple.HAS_NOT_NEW_VERSION: {
                    finish();
                    break;
                }
                
                case MSG.DOWNLOAD_COMPLETE: {
                    finish();
                    break;
                }
                
                // arg1 is the absolute progress value; updates are dropped and logged while the
                // progress dialog is missing or not showing.
                case MSG.DOWNLOAD_PROGRESS: {
                    // 下载进度
                    if (mShowProgressDialog != null) {
                        if(mShowProgressDialog.isShowing()){
                            mShowProgressDialog.setProgress(msg.arg1);
                        }else{
                            Loge("handleMessage() MSG.DOWNLOAD_PROGRESS mShowProgressDialog not Showing");
                        }
                    } else {
                        Loge("handleMessage() MSG.DOWNLOAD_PROGRESS mShowProgressDialog is null");
                    }
                    
                    break;
                }
                
                case MSG.NOTIFY_DOWNLOAD_NETWORK_ERROR: {
                    // Only a screen still waiting on the checking spinner is closed; at any other
                    // point the message is ignored.
                    if (mCheckingDialog != null && mCheckingDialog.isShowing()) {
                        finish();
                    }
                    break;
                }
                
                case MSG.NOTIFY_NO_SDCARD: {
                    showToast(MSG.NOTIFY_NO_SDCARD);
                    break;
                }
                
                default:
                    break;
            }
        }
    }

    /**
     * A restart, removal or change of the client package closes the screen; events for other
     * packages pass through.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri uri = intent.getData();
            if (uri != null) {
                // For a "package:" URI the scheme-specific part is the bare package name, which
                // can be compared directly with mClientName.
                String pkgName = uri.getSchemeSpecificPart();
                if (pkgName != null && pkgName.equals(mClientName)) {
                    Logd("mBroadcastReceiver onReceive() pkgName = " + pkgName);
                    UpgradeDialogActivity.this.finish();
                }
            }
        }
    };
    
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back dismisses the dialog and closes the screen; the event is consumed so the dialog's
        // own Back handling does not run as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            finish();
            return true;
        }
        return false;
    }
    
        // 10007: 无网络, 10008: 无存储卡
        private void showToast(int resultCode) {
            // Any code other than 10007 or 10008 leaves the text empty, so no toast is shown.
            String errorResult = "";
            switch (resultCode) {
                case MSG.NOTIFY_DOWNLOAD_NETWORK_ERROR:
                    errorResult = getString(R.string.gn_network_error);
                    break;
                case MSG.NOTIFY_NO_SDCARD:
                    errorResult = getString(R.string.no_sdcard);
                    break;
                default:
                    break;
            }
                
            if (!errorResult.equals("")) {
                Toast.makeText(UpgradeDialogActivity.this, errorResult, Toast.LENGTH_SHORT).show();
            }
        }
        
        private void tryShowDialog(int dialogId) {
            // Handler messages can arrive after finish() was called; showing a dialog on a
            // finishing activity is skipped.
            if (!isFinishing()) {
                showDialog(dialogId);
            }
        }
    
}
