/*
 * Drives the database download of the start screen: onCreate sets up the helpers and, if
 * DownloadHelper reports a database download still running, registers a receiver again; subclasses
 * call startDataLoading to begin one. Only one StartDownloadReceiver is registered at a time,
 * given the installed hash, and it is unregistered when a start fails or the screen is destroyed.
 * A failure turns the status line into a retry button, and getFileHash computes the hex MD5 kept
 * as a database's hash.
 */
package com.beldario.appid1022.start;

import android.app.DownloadManager;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.helper.DownloadHelper;
import com.beldario.appid1022.helper.FirebaseUtil;
import com.beldario.appid1022.helper.Helper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Base of the start screen (layout "start": the app name and one status line). It loads the
 * places database: DownloadManager fetches it into Downloads/main.sqlite, StartDownloadReceiver
 * waits for the end of the download and starts CopyDatabaseService, which installs the file and
 * opens the map.
 */
public abstract class BaseStartActivity extends AppCompatActivity implements StatusDisplay {

    private static final String TAG = "BaseStartActivity";
    /** The database's slot in DownloadHelper. */
    static final int DB_OBJECT_TYPE = 2;

    /**
     * A subclass may set it in attachBaseContext; otherwise onCreate creates it.
     */
    protected MyPreferencesManager preferencesManager;
    protected DownloadHelper downloadHelper;
    /**
     * The hash of the installed database (sqlite_hash_<appId>); "" while none is installed.
     */
    protected String oldHash = "";
    protected FirebaseUtil firebaseUtil;
    protected TextView statusText;
    private StartDownloadReceiver downloadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        // attachBaseContext runs before onCreate, so a manager made there is already set here.
        if (preferencesManager == null) {
            preferencesManager = new MyPreferencesManager(this);
        }
        downloadHelper = new DownloadHelper(this);
        firebaseUtil = new FirebaseUtil();
        // Read before any receiver exists, because registerDownloadReceiver passes this value to
        // each new receiver.
        oldHash = preferencesManager.loadStringPreferences("sqlite_hash_" + new Settings().getAppId(this));
        statusText = findViewById(R.id.start_status);

        // A download that an earlier start screen began is still running: this screen waits for it.
        if (downloadHelper.isDownloading(DB_OBJECT_TYPE)) {
            statusText.setText(R.string.start_begin_receive_data);
            registerDownloadReceiver();
        }
    }

    /**
     * Starts the database download. Its end reaches StartDownloadReceiver, registered on this
     * screen; a download that cannot start counts as failed.
     */
    protected void startDataLoading() {
        // The receiver is registered before the download begins, so a very quick completion
        // broadcast is not missed.
        registerDownloadReceiver();
        float size = new Helper(this).getDbSize(preferencesManager);
        boolean started = downloadHelper.beginDownload(size, new Settings().getSqliteUrl(this), "main.sqlite", DB_OBJECT_TYPE, true);
        Log.d(TAG, "startDataLoading: " + started);
        if (!started) {
            unregisterDownloadReceiver();
            onDbDownloadFailed();
        }
    }

    /**
     * The download failed. The status line says so, and a tap on it starts the download again.
     */
    public void onDbDownloadFailed() {
        firebaseUtil.logEvent("start_db_download_failed", new Bundle());
        statusText.setText("Data download failed. Tap to try again.");
        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is removed first, so a second tap cannot start another download
                // while this one runs.
                statusText.setOnClickListener(null);
                statusText.setText(R.string.start_begin_receive_data);
                startDataLoading();
            }
        });
    }

    @Override
    public void showStatus(String status) {
        statusText.setText(status);
    }

    @Override
    protected void onDestroy() {
        unregisterDownloadReceiver();
        super.onDestroy();
    }

    private void registerDownloadReceiver() {
        // Dropping any earlier receiver keeps exactly one registered, so a retry never produces
        // two completion callbacks.
        unregisterDownloadReceiver();
        downloadReceiver = new StartDownloadReceiver(this, downloadHelper, preferencesManager, firebaseUtil);
        downloadReceiver.setOldHash(oldHash);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Taps on the download's notification also reach the receiver.
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(downloadReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        if (downloadReceiver == null) {
            return;
        }
        try {
            unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException e) {
            // It unregisters itself when the download ends.
        }
        // Cleared so a later call returns early instead of unregistering twice.
        downloadReceiver = null;
    }

    /**
     * The hash stored for a database as sqlite_hash_<appId>: the MD5 of the file the server sent,
     * in hex; "" when the file cannot be read.
     */
    static String getFileHash(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at end of file and never 0 for a non-empty buffer, so the loop
                // ends exactly at the end.
                while ((read = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                // The stream is closed even when read throws; that IOException is then caught
                // below.
                in.close();
            }
            StringBuilder hash = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two lowercase hex digits, so byte 0x0a gives "0a" and the
                // 16-byte digest a 32-character string; Locale.US keeps the digits ASCII.
                hash.append(String.format(Locale.US, "%02x", b));
            }
            return hash.toString();
        } catch (IOException e) {
            Log.e(TAG, "getFileHash: " + e.getMessage());
            return "";
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "getFileHash: " + e.getMessage());
            return "";
        }
    }
}
