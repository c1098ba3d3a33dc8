/*
 * A newer version of a client as the update server describes it, kept in the client's
 * version-info preferences for the upgrade screen to read.
 */
package com.obtatec.appupgrade.common;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class NewVersion {
    private static final String KEY_DISPLAY_VERSION = "displayVersion";
    private static final String KEY_FILE_SIZE = "fileSize";
    private static final String KEY_RELEASE_NOTE = "releaseNote";
    private static final String KEY_URL = "url";

    private String mDisplayVersion;
    /** The byte count of the APK, as text. */
    private String mFileSize;
    private String mReleaseNote;
    private String mUrl;

    public NewVersion() {
    }

    /** Reads the server's answer to a check. */
    public NewVersion(JSONObject json) throws JSONException {
        mDisplayVersion = json.getString(KEY_DISPLAY_VERSION);
        mFileSize = String.valueOf(json.getLong(KEY_FILE_SIZE));
        mReleaseNote = json.optString(KEY_RELEASE_NOTE);
        mUrl = json.getString(KEY_URL);
    }

    public void readDataFromPreferences(SharedPreferences preferences) {
        mDisplayVersion = preferences.getString(KEY_DISPLAY_VERSION, "");
        mFileSize = preferences.getString(KEY_FILE_SIZE, "0");
        mReleaseNote = preferences.getString(KEY_RELEASE_NOTE, "");
        mUrl = preferences.getString(KEY_URL, null);
    }

    public void writeDataToPreferences(SharedPreferences preferences) {
        preferences.edit().putString(KEY_DISPLAY_VERSION, mDisplayVersion)
                .putString(KEY_FILE_SIZE, mFileSize).putString(KEY_RELEASE_NOTE, mReleaseNote)
                .putString(KEY_URL, mUrl).commit();
    }

    public String getDisplayVersion() {
        return mDisplayVersion;
    }

    public String getFileSize() {
        return mFileSize;
    }

    public String getReleaseNote() {
        return mReleaseNote;
    }

    public String getUrl() {
        return mUrl;
    }
}
