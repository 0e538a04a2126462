/*
 * Keeps one DownloadManager download per object type by storing its id in preferences under a
 * per-type key. beginDownload reuses an active download, checks free space, clears the target
 * file, enqueues the request and stores the new id. getStatus queries DownloadManager by that id,
 * and isDownloading, beginDownload and stopDownload rely on it. stopDownload cancels an unfinished
 * download and resets the stored id to 0, which means no download.
 */
package com.beldario.appid1022.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/**
 * Starts, stops and checks DownloadManager downloads, one slot per object type: 0 vector map
 * (zip into the mobotex folder), 1 raster map, 2 database (Downloads/main.sqlite, which
 * CopyDatabaseService copies). The id of each slot is kept under the keys ProgressManager reads.
 */
public class DownloadHelper {

    private static final String LOG_TAG = "DownloadHelper";

    private final Activity activity;
    private final DownloadManager downloadManager;
    private final MyPreferencesManager preferencesManager;

    public DownloadHelper(Activity activity) {
        this.activity = activity;
        this.downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        this.preferencesManager = new MyPreferencesManager(activity);
    }

    /**
     * Enqueues url into fileName: for type 2 in the public Downloads folder, otherwise in the
     * mobotex folder. A file already there is replaced. size is the download's size in bytes
     * (0 = unknown); without that much free room nothing starts. showNotification true keeps the
     * finished download's notification (a tap sends NOTIFICATION_CLICKED). Returns true when the
     * download is pending, running or paused (left as it is), or was enqueued.
     */
    public boolean beginDownload(float size, String url, String fileName, int objectType, boolean showNotification) {
        // The status values are bit flags, as in DownloadManager.Query.setFilterByStatus.
        if ((getStatus(objectType) & (DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
                | DownloadManager.STATUS_PAUSED)) != 0) return true;

        // Only type 2 goes to the public Downloads folder; every other type, including unknown
        // ones, goes to the mobotex folder.
        File folder;
        if (objectType == 2) {
            folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } else {
            folder = new File(new Helper(activity).getMobotexFolder());
        }
        //noinspection ResultOfMethodCallIgnored
        folder.mkdirs();

        // size is in bytes, so 0 always passes, and 157286400 bytes that do not fit give a toast
        // saying 150 Mb.
        if (Helper.getUsableSpace(folder) < size) {
            Toast.makeText(activity, "Error. No free space. You need: " + (long) (size / 1024 / 1024) + " Mb.", Toast.LENGTH_LONG).show();
            return false;
        }

        File destination = new File(folder, fileName);
        // The old file is deleted first so that the destination path is free for the new download.
        if (destination.exists()) {
            //noinspection ResultOfMethodCallIgnored
            destination.delete();
        }

        long enqueue;
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(fileName);
            request.setDestinationUri(Uri.fromFile(destination));
            // VISIBILITY_VISIBLE shows the notification only while the download runs; the other
            // value keeps it after completion.
            request.setNotificationVisibility(showNotification
                    ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    : DownloadManager.Request.VISIBILITY_VISIBLE);
            enqueue = downloadManager.enqueue(request);
        } catch (Exception e) {
            // E.g. an empty or non-http url.
            Log.e(LOG_TAG, "beginDownload: " + e.getMessage());
            Toast.makeText(activity, "Error. Download failed.", Toast.LENGTH_LONG).show();
            return false;
        }
        // The id is stored only after enqueue succeeds, so a failed attempt leaves the previous id
        // in place.
        preferencesManager.saveLongPreferences(getEnqueueKey(objectType), enqueue);
        return true;
    }

    /**
     * Cancels the slot's download unless it has already finished (removing a finished download
     * would delete its file).
     */
    public void stopDownload(int objectType) {
        long enqueue = getEnqueue(objectType);
        // 0 means no download was stored for this type, so there is nothing to cancel.
        if (enqueue == 0) return;
        if (getStatus(objectType) != DownloadManager.STATUS_SUCCESSFUL) {
            downloadManager.remove(enqueue);
        }
        // The id is reset even when the download had finished, so getStatus then returns 0 and the
        // next beginDownload starts afresh.
        preferencesManager.saveLongPreferences(getEnqueueKey(objectType), 0);
    }

    /**
     * The slot's download id; 0 when none was stored.
     */
    public long getEnqueue(int objectType) {
        return preferencesManager.loadLongPreferences(getEnqueueKey(objectType));
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * True only while the slot's download is RUNNING, as in ProgressManager.
     */
    public boolean isDownloading(int objectType) {
        // Pending and paused downloads return false here, although beginDownload treats them as
        // active.
        return getStatus(objectType) == DownloadManager.STATUS_RUNNING;
    }

    /**
     * The DownloadManager status of the slot's download; 0 when there is none.
     */
    private int getStatus(int objectType) {
        long enqueue = getEnqueue(objectType);
        if (enqueue == 0) return 0;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(enqueue);
        Cursor cursor = downloadManager.query(query);
        // A null cursor is treated the same as having no download.
        if (cursor == null) return 0;
        int status = 0;
        // An id that DownloadManager no longer knows returns no row, so the status stays 0.
        if (cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        }
        cursor.close();
        return status;
    }

    /**
     * The keys ProgressManager reads: 0 vector, 1 raster, anything else the database.
     */
    private String getEnqueueKey(int objectType) {
        // Any type other than 0 or 1 shares the database key, so such types share one slot.
        if (objectType == 0) return "download_helper_enqueue_vector";
        if (objectType == 1) return "download_helper_enqueue_raster";
        return "download_helper_enqueue_db";
    }
}
