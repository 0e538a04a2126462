/*
 * Waits for the database download to finish. An activity registers it with its DownloadHelper,
 * preferences and Firebase helper. The receiver matches the completion broadcast against the
 * database download's id and asks the download manager for its status. It then either starts
 * CopyDatabaseService with the hashes given through setNewHash and setOldHash, or tells
 * StartActivity that the download failed. The hashes must be set before the download completes,
 * since they are read only when the copy service starts. After success, or after a failure
 * reported to StartActivity, the receiver unregisters itself and ignores later broadcasts.
 */
package com.beldario.appid1022.start;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.beldario.appid1022.helper.DownloadHelper;
import com.beldario.appid1022.helper.FirebaseUtil;
import com.beldario.appid1022.helper.FlurryUtil;
import com.beldario.appid1022.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Механизм скачивания БД из инета и дальнейшей ее установки в папку приложения на девайсе.
 * После скачивания запускаем CopyDatabaseService и делаем копирование скачанной БД в папку приложения.
 */

public class StartDownloadReceiver extends BroadcastReceiver {
    final String tag = "StartDownloadReceiver";
    Activity activity;
    DownloadHelper downloadHelper;
    String newHash = "";
    private String oldHash = "";
    private FirebaseUtil firebaseUtil;

    MyPreferencesManager preferencesManager;

    /**
     * Leaves every collaborator null. Only the four-argument constructor supplies what onReceive
     * uses.
     */
    public StartDownloadReceiver() {
    }

    public StartDownloadReceiver(Activity activity, DownloadHelper downloadHelper, MyPreferencesManager preferencesManager, FirebaseUtil firebaseUtil) {
        this.downloadHelper = downloadHelper;
        this.preferencesManager = preferencesManager;
        this.activity = activity;
        this.firebaseUtil = firebaseUtil;
    }

    public void setNewHash(String newHash) {
        this.newHash = newHash;
    }

    public void setOldHash(String oldHash) {
        this.oldHash = oldHash;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // only the database's own download ends the wait; another one (a map's) may end meanwhile
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)
                && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadHelper.getEnqueue(BaseStartActivity.DB_OBJECT_TYPE)) {
            firebaseUtil.logEvent("new_user_db_download_complete", new Bundle());
            // The query is filtered by the same download id, so the cursor holds at most one row.
            // moveToFirst is false when that download is no longer known.
            final Cursor cursor = queryDownload();
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
                    Log.d(tag, "Все успешно скачали");

                    String mapsStorage = preferencesManager.loadStringPreferences("maps_storage");
                    // A non-empty maps storage path outside primary external storage counts as an
                    // SD card. The activity must implement StatusDisplay to show the note.
                    if(!mapsStorage.isEmpty() && !mapsStorage.contains(Environment.getExternalStorageDirectory().getAbsolutePath())){
                        ((StatusDisplay) activity).showStatus("Copying to SD card");
                    }

                    startCopyService();
                    // Unregistering after the copy service starts means a second completion
                    // broadcast cannot start another copy.
                    activity.unregisterReceiver(this);
                } else {
                    handleDownloadError(cursor, columnIndex);
                }
            } else {
                logFlurryEvent("start", "db updater", "cursor is null");
                // With no row for the download, it is treated as a failure and StartActivity is
                // told so.
                finishStartActivity();
            }
            // The cursor is closed after every branch, including the error paths.
            cursor.close();
        }
        // A notification click is only logged and does not change the flow.
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {

            Log.d(tag, "ACTION_NOTIFICATION_CLICKED");
        }
    }

    /**
     * Asks the download manager for the row of the database download, using the id DownloadHelper
     * recorded for DB_OBJECT_TYPE.
     */
    private Cursor queryDownload() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadHelper.getEnqueue(BaseStartActivity.DB_OBJECT_TYPE));
        DownloadManager dm = downloadHelper.getDownloadManager();
        return dm.query(query);
    }

    /**
     * Passes the stored hashes to CopyDatabaseService. An unset hash goes through as the initial
     * empty string.
     */
    private void startCopyService() {
        firebaseUtil.logEvent("new_user_db_startCopyService", new Bundle());
        Intent copyService = new Intent(activity, CopyDatabaseService.class);
        copyService.putExtra("newHash", newHash);
        copyService.putExtra("oldHash", oldHash);
        activity.startService(copyService);
    }

    /**
     * Logs the failure and its details, then ends the waiting screen.
     */
    private void handleDownloadError(Cursor cursor, int columnIndex) {
        logFlurryEvent("start", "db updater", "finish download with error");
        sendErrorDetails(cursor, columnIndex);
        finishStartActivity();
    }

    /**
     * Only StartActivity gets the failure callback and the unregistering. Any exception, such as
     * unregistering a receiver that is no longer registered, is logged instead of thrown.
     */
    private void finishStartActivity() {
        try {
            if (activity instanceof StartActivity) {
                ((StartActivity) activity).onDbDownloadFailed();
                activity.unregisterReceiver(this);
            }
        } catch (Exception e) {
            logFlurryEvent("errors", "start download receiver", "installationDbErrorFound");
        }
    }

    /**
     * Sends the download manager's status code together with the device model, manufacturer and
     * product. A cursor read error sends a separate error event instead.
     */
    private void sendErrorDetails(Cursor cursor, int columnIndex) {
        try {
            logFlurryEvent("start",
                    "db updater",
                    "finish download with error=" + cursor.getInt(columnIndex)
                            + ", device name= " + Build.MODEL
                            + "(" + Build.MANUFACTURER + Build.PRODUCT + ")");
        } catch (Exception e) {
            logFlurryEvent("errors", "start download receiver", "sendEventWithDetails");
        }
    }

    /**
     * A null or empty value is replaced by "load" before the single key-value pair is sent to
     * Flurry under eventName.
     */
    public void logFlurryEvent(String eventName, String eventKey, String eventValue) {
        String action = "load";
        if (eventValue != null && !eventValue.isEmpty()) {
            action = eventValue;
        }
        Map<String, String> eventValues = new HashMap<>();
        eventValues.put(eventKey, action);
        FlurryUtil.logEvent(eventName, eventValues);
    }
}
