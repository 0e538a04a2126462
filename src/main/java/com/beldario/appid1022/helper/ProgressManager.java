/*
 * Watches one Android DownloadManager download, whose id is read from MyPreferencesManager under a
 * key chosen by object type. isDownloading checks it once. startProgress polls it every second on
 * a new thread and posts the percentage to the given widgets on the UI thread. The volatile
 * downloading flag is shared: startProgress sets it, stopProgress clears it, and the poller clears
 * it on success or when no row is found.
 */
package com.beldario.appid1022.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1022.menu.DownloadButton;

public class ProgressManager {

    DownloadManager dm;
    /**
     * Volatile so the polling thread sees a write from stopProgress on its next loop check.
     */
    public volatile boolean downloading = false;
    MyPreferencesManager myPreferencesManager;

    final String LOG_TAG = "ShowProgress";

    public ProgressManager(Activity activity, MyPreferencesManager myPreferencesManager) {
        this.activity = activity;
        dm = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        this.myPreferencesManager = myPreferencesManager;

    }

    Activity activity;

    public void stopProgress(){
        downloading = false;
    }

    public boolean isDownloading(int objectType){
        DownloadManager.Query q = new DownloadManager.Query();
        long enqueue                = getEnqueue(objectType);
        Log.d(LOG_TAG, "enqueue = "+enqueue);
        q.setFilterById(enqueue);

        Cursor c = dm.query(q);

        // Only a running download gives true; paused, pending, successful, failed or an id with no
        // row all reach the final return false.
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:

                case DownloadManager.STATUS_PENDING:

                    break;
                case DownloadManager.STATUS_RUNNING:
                    c.close();
                    return true;

                case DownloadManager.STATUS_SUCCESSFUL:
                    // download is successful

                    break;
                case DownloadManager.STATUS_FAILED:
                    // download is failed
                    break;
            }
        }
        c.close();
        return false;

    }

    public void startProgress(final ProgressBar progressBar, final TextView textProgress, final DownloadButton downloadButton, final int objectType){

        // Set before the thread starts, so the loop runs at least once.
        downloading = true;

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Each pass sleeps one second before querying, so after stopProgress one more
                // query may still run.
                while (downloading) {
                    // check the download manager to see if we've finished

                    SystemClock.sleep(1000);
                    DownloadManager.Query q = new DownloadManager.Query();
                    long enqueue                = getEnqueue(objectType);
                    Log.d(LOG_TAG, "enqueue = "+enqueue);
                    q.setFilterById(enqueue);

                    Cursor c = dm.query(q);
                    // A null cursor or no row ends polling through the else branch.
                    if (c != null && c.moveToFirst()) {
                        final int bytes_downloaded = c.getInt(c
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        final int bytes_total = c.getInt(c
                                .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // Success clears the flag, but this pass still computes progress before
                        // the loop ends.
                        if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            downloading = false;
                        }
                        // A total of zero would break the division below; the cursor is closed
                        // here because continue skips the close at the bottom.
                        if(bytes_total==0) {
                            c.close();
                            continue;
                        }

                        // The cast to long comes before the multiply so large byte counts can't
                        // overflow int; e.g. 512 of 2048 bytes gives 51200 / 2048 = 25.
                        final long dl_progress = ((long) bytes_downloaded * 100) / bytes_total;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Widgets update only while the byte counts differ, so a finished
                                // download posts no 100% update.
                                if (downloadButton!=null &&bytes_downloaded!=bytes_total) downloadButton.setType("cancel", (int)dl_progress, false, false);
                                if (progressBar!=null &&bytes_downloaded!=bytes_total) progressBar.setProgress((int) dl_progress);
                                if (textProgress!=null &&bytes_downloaded!=bytes_total) textProgress.setText(dl_progress + "%");

                            }
                        });
                    } else downloading = false;

                    if (c != null) c.close();

                }
            }
        }).start();




    }
    private long getEnqueue(int objectType){
        long enqueue;
        // Type 0 picks the vector key, 1 the raster key, and any other value the db key.
        if (objectType==0) enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector");
        else if (objectType==1) enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster");
        else enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");
        return enqueue;
    }

}
