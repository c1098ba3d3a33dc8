/*
 * The download progress dialog: a horizontal bar on layout alert_dialog_progress, with the percent
 * done and the kilobytes loaded of the total beneath it. Values set before the dialog is shown are
 * kept and applied when its views exist.
 */
package com.obtatec.appupgrade.apk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtatec.appupgrade.R;

public class FileDownloadProgressDialog extends AlertDialog {
    private ProgressBar mProgress;
    private TextView mProgressPercent;
    private TextView mProgressNumber;
    private int mProgressStyle = ProgressDialog.STYLE_HORIZONTAL;
    private int mMax;
    private int mProgressValue;

    public FileDownloadProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_progress, null);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        mProgressPercent = (TextView) view.findViewById(R.id.progress_percent);
        mProgressNumber = (TextView) view.findViewById(R.id.progress_number);
        boolean spinner = mProgressStyle == ProgressDialog.STYLE_SPINNER;
        mProgress.setIndeterminate(spinner);
        mProgressPercent.setVisibility(spinner ? View.GONE : View.VISIBLE);
        mProgressNumber.setVisibility(spinner ? View.GONE : View.VISIBLE);
        setView(view);
        super.onCreate(savedInstanceState);
        updateProgress();
    }

    /** ProgressDialog.STYLE_HORIZONTAL shows the bar and numbers, STYLE_SPINNER a busy bar only. */
    public void setProgressStyle(int style) {
        mProgressStyle = style;
    }

    public void setMax(int max) {
        mMax = max;
        updateProgress();
    }

    public void setProgress(int value) {
        mProgressValue = value;
        updateProgress();
    }

    private void updateProgress() {
        if (mProgress == null) {
            return;
        }
        mProgress.setMax(mMax);
        mProgress.setProgress(mProgressValue);
        int percent = mMax > 0 ? (int) (mProgressValue * 100L / mMax) : 0;
        mProgressPercent.setText(percent + "%");
        mProgressNumber.setText(mProgressValue / 1024 + "KB/" + mMax / 1024 + "KB");
    }
}
