/*
 * Acts on DownloadManager completion broadcasts for the offline map download. It ignores other
 * downloads, reads the map download's status by its stored id, and on success starts UnZipService
 * on the zip. Success, failure and cancellation each unregister it, while pending or running
 * downloads leave it waiting. Events go to Flurry under "map".
 */
package com.beldario.appid1022.map_module;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1022.activities.DownloadActivity;
import com.beldario.appid1022.helper.DownloadHelper;
import com.beldario.appid1022.helper.FlurryUtil;
import com.beldario.appid1022.helper.Helper;

import java.util.HashMap;
import java.util.Map;

/**
 * Waits for the offline map zip (download slot 0) to finish, then unzips it with UnZipService and
 * lets the download screen follow the unzip. DownloadActivity registers it on the application
 * context, so it unregisters itself there once the download has ended either way.
 */
public class MapForgeDownloadReceiver extends BroadcastReceiver {
    final String tag = "MapForgeDownloadReceiver";
    /**
     * Kept for the receiver's life; after success it builds the zip path and starts the unzip
     * service.
     */
    Activity activity;
    DownloadHelper downloadHelper;
    /**
     * The zip's base name without ".zip"; startUnzip appends the extension.
     */
    String mapName;

    public MapForgeDownloadReceiver(Activity activity, DownloadHelper downloadHelper, String mapName) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.mapName = mapName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // Read on every broadcast, so a cancel that stored 0 after registration is noticed.
            long enqueue = downloadHelper.getEnqueue(0);
            // -1 when the broadcast carries no id; the stored map download is then queried as if
            // it had finished.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            // Other downloads (the database) end with the same broadcast.
            if (downloadId != -1L && downloadId != enqueue) {
                Log.d(tag, "Other download finished: " + downloadId);
                // 0 stored: the map download was cancelled (stopDownload); a new download registers its own receiver.
                if (enqueue == 0) unregister(context);
                return;
            }
            // Queries by the stored id, which matches the broadcast's id here or stands in when
            // the broadcast had none.
            Cursor cursor = queryDownload(enqueue);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        Log.d(tag, "Map downloaded");
                        logFlurryEvent("download complete");
                        // Unregistered before the unzip starts, so a repeated completion broadcast
                        // cannot start a second unzip.
                        unregister(context);
                        startUnzip();
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        // COLUMN_REASON holds DownloadManager's error code, which is logged as a
                        // raw number.
                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        logFlurryEvent("finish download with error=" + reason);
                        unregister(context);
                        Toast.makeText(context, "Map download failed", Toast.LENGTH_LONG).show();
                    }
                    // Pending, running or paused: the download goes on, keep waiting.
                } else {
                    // No row: the download was removed (cancelled).
                    logFlurryEvent("cursor is null");
                    unregister(context);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(tag, "ACTION_NOTIFICATION_CLICKED");
        }
    }

    /**
     * A removed or unknown id yields a cursor with no rows, which onReceive treats as a cancelled
     * download.
     */
    private Cursor queryDownload(long enqueue) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(enqueue);
        DownloadManager dm = downloadHelper.getDownloadManager();
        return dm.query(query);
    }

    /**
     * Unzips "<mobotex><mapName>.zip" next to itself.
     */
    private void startUnzip() {
        // The path must match where the download was saved, because UnZipService returns quietly
        // when no file is there.
        String zipPath = new Helper(activity).getMobotexFolder() + mapName + ".zip";
        Intent unzip = new Intent(activity, UnZipService.class);
        unzip.putExtra(UnZipService.EXTRA_ZIP_PATH, zipPath);
        activity.startService(unzip);
        // Only the download screen follows the unzip; from any other activity the unzip still
        // runs, but without progress on screen.
        if (activity instanceof DownloadActivity) {
            ((DownloadActivity) activity).monitorUnzipProgress();
        }
    }

    public void unregister(Context context) {
        try {
            // Always unregisters on the application context, matching where DownloadActivity
            // registered it, whatever context the caller passes.
            context.getApplicationContext().unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // Already unregistered.
            Log.d(tag, "" + e.getMessage());
        }
    }

    /**
     * Every event uses the name "map" with one "vector" parameter, e.g. {"vector": "download
     * complete"}.
     */
    private void logFlurryEvent(String value) {
        Map<String, String> params = new HashMap<>();
        params.put("vector", value);
        FlurryUtil.logEvent("map", params);
    }
}
