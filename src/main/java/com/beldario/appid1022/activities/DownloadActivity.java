/*
 * Adds the offline map download bar to the map screen and gets the map file by one of three
 * routes: open it if it is already on disk, copy it from the expansion archive in the background,
 * or download the zip through DownloadManager with a receiver registered for completion.
 * ProgressManager shows progress for download slot 0; onResume starts it and onPause stops it. A
 * receiver for UnZipService's finish broadcast is registered in onCreate and unregistered in
 * onDestroy. On resume a fully downloaded zip with no extracted map is unzipped, and a polling
 * thread can mirror unzip progress into infoText.
 */
package com.beldario.appid1022.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1022.R;
import com.beldario.appid1022.ads.PromoHelper;
import com.beldario.appid1022.helper.DownloadHelper;
import com.beldario.appid1022.helper.ProgressManager;
import com.beldario.appid1022.helper.UnZipHelper;
import com.beldario.appid1022.helper.UnzipReceiver;
import com.beldario.appid1022.helper.V4Helper;
import com.beldario.appid1022.listeners.LifecycleListener;
import com.beldario.appid1022.map_module.MapForgeDownloadReceiver;
import com.beldario.appid1022.map_module.UnZipService;
import com.beldario.appid1022.menu.DownloadButton;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public abstract class DownloadActivity extends OpenGlMapActivity implements LifecycleListener {

    private LinearLayout downloadToolbar;
    private ProgressBar progressBar;

    /**
     * Drives the progress bar for slot 0; unzipIfComplete reads its downloading flag.
     */
    private ProgressManager progressManager;
    protected DownloadHelper downloadHelper;
    /**
     * Registered on the application context only when a download starts; it is null until then.
     */
    private MapForgeDownloadReceiver mapForgeReceiver;
    private UnzipReceiver unzipReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first. It sets the layout and creates primaryColor and the helpers
        // used below; prefsManager already exists, from attachBaseContext.
        super.onCreate(savedInstanceState);

        downloadToolbar = findViewById(R.id.open_gl_download_toolbar);
        downloadButton = findViewById(R.id.open_gl_download_btn);
        progressBar = findViewById(R.id.open_gl_download_pb);
        // Assigns the inherited infoText; status text that arrives before this point is dropped by
        // the null check in the base class.
        infoText = findViewById(R.id.open_gl_download_info);
        downloadButton.setBackGround(primaryColor);
        downloadButton.setOnMapDownload(this);

        progressManager = new ProgressManager(this, prefsManager);

        downloadHelper = new DownloadHelper(this);

        IntentFilter filter = new IntentFilter(UnZipService.ACTION_DOWNLOAD_FINISHED);
        unzipReceiver = new UnzipReceiver(this);
        // Registered on this activity, so onDestroy unregisters it.
        registerReceiver(unzipReceiver, filter);

        updateDownloadToolbar();
    }

    /**
     * Resets the button to the start-download state, passing whether the expansion archive and the
     * map exist, and gives its click handler the map's -gh folder.
     */
    public void prepareDownloadButton() {
        Log.d("DownloadGlActivity", "readyToDownload");
        Log.d("DownloadGlActivity", "isObbMapExist: " + offlineMapManager.isObbMapExist());
        Log.d("DownloadGlActivity", "checkIsMapExists: " + offlineMapManager.checkIsMapExists());
        downloadButton.setType(DownloadButton.TYPE_START_DOWNLOAD, 0, offlineMapManager.isObbMapExist(), offlineMapManager.checkIsMapExists());
        progressBar.setProgress(0);

        String mapName = getOfflineMapName();
        File file = new File(appHelper.getMobotexFolder() + mapName + "-gh/");

        downloadButton.setMyOnClickListener(this, file);
    }

    @Override
    public void updateDownloadToolbar() {
        Log.d("DownloadGlActivity", "checkBtn");
        if (hasStoragePermission() && offlineMapExists()) {
            Log.d("DownloadGlActivity", "Offline map exist");
            downloadToolbar.setVisibility(View.GONE);
        } else {
            Log.d("DownloadGlActivity", "Offline map NOT exist");
            showMapSize();
            downloadToolbar.setVisibility(View.VISIBLE);
            prepareDownloadButton();
        }
    }

    /**
     * Monitor the progress of file extraction.
     * "entryName" is name of extracting file. It could be "" and "Unzip error. No free space."
     */
    public void monitorUnzipProgress() {
        Log.d("Test", "Start 1");
        // Polls the static UnZipService.entryName about once a second on a new thread and shows
        // each value in infoText. The first check comes after one second, so an empty value then
        // ends the loop at once. The no-space message is shown once before the loop breaks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Test", "Start 2");
                try {
                    Thread.sleep(1000L);
                    while (true) {
                        if (UnZipService.entryName.equals("")) {
                            return;
                        }
                        Log.d("Test", "entryName: " + UnZipService.entryName);
                        Thread.sleep(1000L);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (infoText != null) {
                                    infoText.setText(String.format("Unzip: %s", UnZipService.entryName));
                                }
                            }
                        });
                        if (UnZipService.entryName.equals("Unzip error. No free space.")) { // Stop monitoring on error
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e("DownloadGlActivity", e.getMessage());
                }
            }
        }).start();
    }

    /**
     * The stored size in bytes is shown in megabytes with two decimals, so 5242880 gives 5.00 Mb;
     * the separator follows the default locale. A parse failure shows a toast and 0.00 Mb.
     */
    private void showMapSize() {

        final String value = prefsManager.loadStringPreferences("offline_map_file_size_v3");
        float floatSize = 0;
        try {
            floatSize = Float.parseFloat(value);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Map size error", Toast.LENGTH_SHORT).show();
        }
        final float floatedSize = floatSize / (1024 * 1024);
        String mapSize = String.format("%.2f", floatedSize);
        mapSize += " Mb";

        if (infoText != null) infoText.setText(mapSize);
    }

    private void clearMapLayers() {
        if (mapSurface != null)
            mapSurface.destroyDrawingCache();
        if (openGlMap != null) {
            openGlMap.layers().clear(); //Clear layers
            openGlMap.destroy();  //Destroy map
        }
    }

    @Override
    public void startDownload() {
        Log.d("DownloadGlActivity", "startDownload");
        // 544 is the request code that onRequestPermissionsResult matches; it calls startDownload
        // again once permission is granted.
        if (!checkStoragePermission(544)) return;

        // The map is cleared before every route, so the new file can be opened in its place.
        clearMapLayers();

        if (offlineMapExists()) {   // Offline map file is already present
            openOfflineMap(getOfflineMapPath());
            updateDownloadToolbar();
        } else {
            if (offlineMapManager.isObbMapExist()) {    // If obb archive (with map) exist, but there is no map file
                copyMapInBackground();
            } else {    // If there is no obb archive
                String mapName = getOfflineMapName();

                // Created per download with the map name, so the completed file can be matched to
                // this map.
                mapForgeReceiver = new MapForgeDownloadReceiver(this, downloadHelper, mapName);
                IntentFilter filter = new IntentFilter();
                filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
                this.getApplicationContext().registerReceiver(mapForgeReceiver, filter);

                String url = buildDownloadUrl();

                Log.d("DownloadGlActivity", "url: " + url);
                float fileSize = readFileSize();

                // The file is requested as the map name plus .zip in slot 0; progress tracking
                // starts only when the download was queued.
                boolean enqueued = downloadHelper.beginDownload(fileSize, url, mapName + ".zip", 0, true);
                if (enqueued) startProgressTracking();
            }
        }

    }

    private void copyMapInBackground() {
        Log.d("DownloadGlActivity", "copyMapAsync");
        // Copies on the thread pool; onPostExecute then opens the map and refreshes the bar on the
        // UI thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                offlineMapManager.copyMap();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {   // When copy completed
                openOfflineMap(getOfflineMapPath());
                updateDownloadToolbar();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    private String buildDownloadUrl() {
        String url = prefsManager.loadStringPreferences("offline_map_url");

        // A stored url ending city.zip becomes city-v4.zip when this app id needs v4 maps, and
        // city-v3.zip otherwise.
        if (V4Helper.isMapMustV4(appId)) {
            url = url.replace(".zip", "-v4.zip");
        } else {
            url = url.replace(".zip", "-v3.zip");
        }
        return url;
    }

    @Override
    public void cancelDownload() {
        // Stops progress updates, the download in slot 0 and the receiver waiting for it.
        progressManager.stopProgress();
        downloadHelper.stopDownload(0);
        if (mapForgeReceiver != null) {
            mapForgeReceiver.unregister(this);
        }
    }

    public void startProgressTracking() {
        // Also switches the button to cancel mode for slot 0, with both existence flags false.
        progressManager.startProgress(progressBar, null, downloadButton, 0);
        downloadButton.setType(DownloadButton.TYPE_CANCEL, 0, false, false);
    }

    @Override
    public void onResume() {
        Log.d("DownloadGlActivity", "onResume");
        super.onResume();
        // Refreshes the bar first, so it reflects files added while the activity was paused.
        updateDownloadToolbar();
        // Before startProgress, which sets the downloading flag that unzipIfComplete checks.
        unzipIfComplete();
        progressManager.startProgress(progressBar, null, downloadButton, 0);
    }

    /**
     * Method called from onResume() to check is map already download and there is no need to unzip map.
     * If map file NOT exist, but download is done => unzip map.
     */
    private void unzipIfComplete() {

        String mapName = getOfflineMapName();
        File mapFile = new File(appHelper.getMobotexFolder() + mapName + ".zip");

        // Proceeds only when no download is running and no map exists yet; never while
        // UnZipService is still unzipping this zip.
        if (!progressManager.downloading && !offlineMapExists() && UnZipService.entryName.isEmpty()) {
            // The zip counts as complete only when its length equals the stored expected size, so
            // a partial file is left alone. With no stored size this value is 0, so only an empty
            // zip would match.
            if (mapFile.exists() && mapFile.length() == readFileSize()) {

                UnZipHelper unZipHelper = new UnZipHelper();
                unZipHelper.unzipFile(this, mapFile, null, null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops progress polling while hidden; onResume starts it again.
        progressManager.stopProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the unzip receiver is unregistered here; the download receiver uses the application
        // context.
        if (unzipReceiver != null) {
            unregisterReceiver(unzipReceiver);
        }
    }

    /**
     * Unlike showMapSize, a null, empty or unparsable value silently gives 0.
     */
    private float readFileSize() {
        final String value = prefsManager.loadStringPreferences("offline_map_file_size_v3");
        float floatSize = 0;
        if (value != null && !value.equals("")) {
            try {
                floatSize = Float.parseFloat(value);
            } catch (NumberFormatException e) {
            }
        }
        return floatSize;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 544 is handled. A grant records it and retries the download; a denial or an
        // empty result array shows the help dialog.
        switch (requestCode) {
            case 544: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onStoragePermissionGranted();
                    startDownload();
                } else {
                    showHelpDialog(); //Show dialog - cancel without permission
                }
            }
        }
    }

    private void showHelpDialog() {
        // Cannot be dismissed by tapping outside. Help opens the FAQ in Russian when the default
        // language is Russian and in English otherwise; OK just closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("No permission to read external storage.");

        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (Locale.getDefault().getLanguage().equals("ru"))
                new PromoHelper().openLink(this, "http://maps.example/ru/site/faq");
            else
                new PromoHelper().openLink(this, "http://maps.example/en/site/faq");
        };

        DialogInterface.OnClickListener listener2 = (dialog, which) -> {
            //Nothing
        };
        builder.setPositiveButton("Help", listener);
        builder.setNegativeButton("OK", listener2);
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    SparseArray<HashMap<String, String>> getStatusMap() {
        return null;
    }
}
