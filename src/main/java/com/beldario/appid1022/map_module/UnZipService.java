/*
 * Runs on IntentService's worker thread, one zip at a time. It checks the path, verifies there is
 * room for the declared sizes, writes each entry and publishes its name in entryName, then deletes
 * the zip on success. Any failure ends the loop, removes the half-written file and leaves
 * NO_FREE_SPACE in entryName. The finish broadcast goes out after a success or a failure, but not
 * when the path or file is missing.
 */
package com.beldario.appid1022.map_module;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1022.helper.FlurryUtil;
import com.beldario.appid1022.helper.UnZipHelper;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips the downloaded offline map zip (extra "zip_path") into the zip's own folder, then deletes
 * the zip and broadcasts "com.beldario.supermap.downloadfinished" (UnzipReceiver refreshes the
 * download screen). Progress is published in entryName, which DownloadActivity polls.
 */
public class UnZipService extends IntentService {

    static final String TAG = "UnZipService";

    public static final String EXTRA_ZIP_PATH = "zip_path";
    public static final String ACTION_DOWNLOAD_FINISHED = "com.beldario.supermap.downloadfinished";
    public static final String NO_FREE_SPACE = "Unzip error. No free space.";

    /**
     * "" when idle or done, the entry being written while unzipping, NO_FREE_SPACE after a failure.
     * Never null.
     */
    public static volatile String entryName = "";

    public UnZipService() {
        super("UnZipService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may redeliver a null intent after it restarts the service, which is treated
        // like a missing path.
        String zipPath = intent == null ? null : intent.getStringExtra(EXTRA_ZIP_PATH);
        if (zipPath == null || zipPath.isEmpty()) {
            Log.d(TAG, "No zip path");
            return;
        }
        File zip = new File(zipPath);
        // A second start for the same zip finds it deleted and returns without sending a
        // broadcast.
        if (!zip.isFile()) {
            Log.d(TAG, "No zip (already unzipped?) " + zipPath);
            return;
        }
        // Set at once, so a poller that looks after its first second sees the unzip running.
        entryName = zip.getName();
        Log.d(TAG, "Start unzip " + zipPath);
        if (unzip(zip)) {
            // The zip is deleted only after every entry has been written.
            if (!zip.delete()) {
                Log.d(TAG, "Can not delete " + zip);
            }
            entryName = "";
            Map<String, String> params = new HashMap<>();
            params.put("vector", "unzip through service finished");
            FlurryUtil.logEvent("map", params);
        } else {
            // The zip is left on disk, so files from entries already written stay next to it.
            entryName = NO_FREE_SPACE;
        }
        Log.d(TAG, "Finished unzip");
        // Sent on failure too: the screen then offers the download again.
        sendBroadcast(new Intent(ACTION_DOWNLOAD_FINISHED));
    }

    /**
     * False when the zip cannot be read, its entries need more room than the folder has, an entry
     * points outside the folder, or writing fails (typically a full storage).
     */
    private boolean unzip(File zip) {
        // Entries land beside the zip, e.g. "/x/mobotex/city.zip" unpacks into "/x/mobotex/".
        String destinationDirectory = zip.getParent();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zip);
            // Checked first, so storage that is too small fails before any file is written.
            if (!hasRoomFor(zipFile, new File(destinationDirectory))) {
                Log.d(TAG, "No free space");
                return false;
            }
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Published before the entry is written, so the poller shows the file being worked
                // on.
                entryName = entry.getName();
                File target = new File(destinationDirectory, entryName);
                // Checked before anything is written for the entry, so an entry resolving outside
                // the folder stops the unzip first.
                UnZipHelper.checkInsideDirectory(target, destinationDirectory);
                try {
                    UnZipHelper.unzipEntry(zipFile, entry, destinationDirectory);
                } catch (IOException e) {
                    // A half-written file (e.g. the .map on a full storage) must not pass for a map.
                    if (!entry.isDirectory() && !target.delete()) {
                        Log.d(TAG, "Can not delete " + target);
                    }
                    // Rethrown so the outer catch ends the loop and reports failure; entries
                    // written earlier stay on disk.
                    throw e;
                }
            }
            return true;
        } catch (IOException e) {
            Log.d(TAG, "IOException", e);
            return false;
        } catch (RuntimeException e) {
            Log.d(TAG, "Exception", e);
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    Log.d(TAG, "close", e);
                }
            }
        }
    }

    /**
     * Sums the uncompressed sizes the zip declares (unknown sizes count as 0) against the usable
     * space of the folder.
     */
    private static boolean hasRoomFor(ZipFile zipFile, File directory) {
        long needed = 0;
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            // getSize is -1 when an entry's size is not declared; the size > 0 test skips those as
            // well as empty entries.
            long size = entries.nextElement().getSize();
            if (size > 0) {
                needed += size;
            }
        }
        // Equal space is enough. Example: entries of 300 and 700 bytes need 1000, so 1000 usable
        // bytes pass and 999 fail. Space held by files that would be overwritten is not counted as
        // free.
        return needed <= directory.getUsableSpace();
    }
}
