/*
 * Follows the offline map from the menu to an open map. setUp stores the menu fields directly in
 * preferences and looks up the app's map folder, start() opens SearchGlActivity, and zip() writes
 * a small map archive where a finished download or an OBB would put it. The tests grant or refuse
 * storage permission, drive the download button and DownloadManager by hand, run UnZipService
 * themselves and poll until the screen reaches its offline state.
 */
package com.beldario.appid1022.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.TestWait;
import com.beldario.appid1022.helper.Helper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.map_module.MapForgeDownloadReceiver;
import com.beldario.appid1022.map_module.UnZipService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String mobotex;

    @Before
    public void setUp() {
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        prefs.saveStringPreferences("offline_map_name", "city.zip");
        prefs.saveStringPreferences("offline_map_url", "http://files.mapdata.example/maps/city.zip");
        // 52428800 bytes is 50 × 1048576, the 50.00 Mb the bar shows.
        prefs.saveStringPreferences("offline_map_file_size_v3", "52428800");
        // The destination folder for the zip and for the extracted map.
        mobotex = new Helper(app).getMobotexFolder();
    }

    /** Job 2: size shown, permission asked (refused: help), zip enqueued with progress, unzipped, map opened. */
    @Test
    public void downloadsUnzipsAndOpensTheMap() throws Exception {
        SearchGlActivity map = start();
        assertEquals(View.VISIBLE, map.findViewById(R.id.open_gl_download_toolbar).getVisibility());
        assertEquals("50.00 Mb", ((TextView) map.findViewById(R.id.open_gl_download_info)).getText().toString());

        // With the permission not yet granted, the first click only asks for it, with request code
        // 544.
        map.downloadButton.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        assertEquals(544, asked.requestCode);
        // A refusal shows a help dialog; its positive button starts an activity for a help page
        // address.
        map.onRequestPermissionsResult(544, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No permission to read external storage.", shadowOf(help).getMessage().toString());
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://maps.example/en/site/faq", shadowOf(map).getNextStartedActivity().getDataString());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is handed back by hand; with the permission now granted, it enqueues exactly
        // one request.
        map.onRequestPermissionsResult(544, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        map.downloadButton.performClick(); // Cancel, then Download again: one completion is handled once
        map.downloadButton.performClick();
        assertEquals(2, downloads.getRequestCount());
        // The id of the latest request, the second one, as saved by the app.
        long id = new MyPreferencesManager(app).loadLongPreferences("download_helper_enqueue_vector");
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        // The requested address carries -v3 before .zip, while the file is saved under the menu's
        // plain name in the map folder.
        assertEquals("http://files.mapdata.example/maps/city-v3.zip", request.getUri().toString());
        assertEquals(new File(mobotex, "city.zip").getPath(), request.getDestination().getPath());
        // The percent needs DownloadManager's byte columns, which Robolectric's cursor reads as 0.
        assertEquals("Cancel", map.downloadButton.getText().toString());

        // The test writes the archive at the destination itself, since the download manager here
        // transfers nothing.
        zip(new File(mobotex, "city.zip"));
        // Marked successful so the completion handler finds a finished download for this id.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Cleared so that the next started service can only come from the completion.
        shadowOf(app).clearStartedServices(); // the billing bind and the menu refresh
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent unzip = shadowOf(app).getNextStartedService();
        assertEquals(UnZipService.class.getName(), unzip.getComponent().getClassName());
        // Null here proves the broadcast started exactly one unzip.
        assertNull(shadowOf(app).getNextStartedService());
        // Run by hand from the captured intent; the screen reaches the offline state
        // asynchronously, hence the poll that follows.
        Robolectric.buildService(UnZipService.class, unzip).create().startCommand(0, 1);
        waitFor(() -> map.getCurrentState() == OpenGlMapActivity.STATE_OFFLINE);
        assertTrue(new File(mobotex, "city-gh/city.map").isFile());
        // The archive is deleted once it has been extracted.
        assertFalse(new File(mobotex, "city.zip").exists());
        assertEquals(View.GONE, map.findViewById(R.id.open_gl_download_toolbar).getVisibility());
        // The map recentres within 0.01 of the latitude the archive covers.
        assertEquals(55.75, map.openGlMap.getMapPosition().getLatitude(), 0.01);
        // Finishing the download also unregisters the download receiver.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof MapForgeDownloadReceiver));
    }

    /** Job 2: a map held in the OBB is copied out instead of downloaded; a map on disk opens at once. */
    @Test
    public void obbMapIsCopiedOutAndAMapOnDiskOpensAtOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The archive is written as the main OBB file, so the button offers Install rather than a
        // download.
        zip(new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName() + "/main.1." + app.getPackageName() + ".obb"));
        SearchGlActivity map = start();
        assertEquals("Install", map.downloadButton.getText().toString());

        map.downloadButton.performClick();
        waitFor(() -> map.getCurrentState() == OpenGlMapActivity.STATE_OFFLINE);
        assertTrue(new File(mobotex, "city-gh/city.map").isFile());
        // No request reached DownloadManager, so the map came from the OBB.
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        assertEquals(View.GONE, map.findViewById(R.id.open_gl_download_toolbar).getVisibility());

        // A second screen finds the extracted map and starts offline without any click.
        SearchGlActivity again = start();
        assertEquals(OpenGlMapActivity.STATE_OFFLINE, again.getCurrentState());
        assertEquals(View.GONE, again.findViewById(R.id.open_gl_download_toolbar).getVisibility());
    }

    /** A download that completed while no screen listened (e.g. after the process ended) is unzipped on the next start. */
    @Test
    public void zipCompletedWhileAwayIsUnzippedOnTheNextStart() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File zip = new File(mobotex, "city.zip");
        zip(zip);
        // The saved size is set to the real zip length, so the file on disk matches the size the
        // menu promises.
        new MyPreferencesManager(app).saveStringPreferences("offline_map_file_size_v3", String.valueOf(zip.length()));
        SearchGlActivity map = start();
        // Nothing is clicked: the start itself unzips the archive.
        waitFor(() -> map.getCurrentState() == OpenGlMapActivity.STATE_OFFLINE);
        assertFalse(zip.exists());
    }

    private SearchGlActivity start() {
        return Robolectric.buildActivity(SearchGlActivity.class, new Intent(app, SearchGlActivity.class)).setup().get();
    }

    /** A zip holding city-gh/city.map: a valid mapsforge file (header and one empty tile) around 55.75, 37.61. */
    private static void zip(File file) throws Exception {
        // The buffer's whole backing array is written below, so its allocated length is the file's
        // size.
        ByteBuffer map = ByteBuffer.allocate(101);
        map.put("mapsforge binary OSM".getBytes("UTF-8")).putInt(72).putInt(3).putLong(101).putLong(1500000000000L)
                .putInt(55740000).putInt(37600000).putInt(55760000).putInt(37620000).putShort((short) 256)
                .put((byte) 8).put("Mercator".getBytes("UTF-8")).put((byte) 0).putShort((short) 0).putShort((short) 0)
                .put((byte) 1).put((byte) 0).put((byte) 0).put((byte) 21).putLong(96).putLong(5)
                .put((byte) 0).putInt(5);
        // Parent folders may be missing, both for the map folder and for the OBB path.
        file.getParentFile().mkdirs();
        // Closing the stream finishes the entry and writes the zip directory; without that the
        // archive would be unreadable.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("city-gh/city.map"));
            out.write(map.array());
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Names the awaited event in the timeout message.
        TestWait.waitFor(condition, "the offline map");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
