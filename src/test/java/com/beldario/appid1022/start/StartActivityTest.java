/*
 * Follows StartActivity's first run: the permission request, the database download through
 * DownloadManager, the download-complete broadcast, and CopyDatabaseService, which installs the
 * file and opens SearchGlActivity. The activity saves the download's id as
 * download_helper_enqueue_db, and dbDownloadId reads it. finishDownload sets that request's status
 * in the shadow, sends the completion broadcast and returns the service the activity started.
 * writeDownloadedDb puts a one-row markers database where the download lands.
 */
package com.beldario.appid1022.start;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.activities.SearchGlActivity;
import com.beldario.appid1022.database.MarkersTable;
import com.beldario.appid1022.database.UserTable;
import com.beldario.appid1022.helper.Helper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.Settings;
import com.beldario.appid1022.services.BinderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.Arrays;

import static com.beldario.appid1022.TestWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private Application app;
    private ShadowApplication shadowApp;
    private MyPreferencesManager prefs;
    private ShadowDownloadManager downloads;
    /**
     * The test expects the downloaded database at this path, and the copy service must remove it
     * afterwards.
     */
    private final File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "main.sqlite");

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        prefs = new MyPreferencesManager(app);
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        // the stand-in numbers downloads from 0, a real DownloadManager from 1 (0 = none for the app)
        manager.remove(manager.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/"))));
        downloads = shadowOf(manager);
    }

    @Test
    public void firstRunDownloadsInstallsAndOpensTheMap() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Without granted permissions, opening the activity requests them. Both storage and
        // location must be among those asked.
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)));
        shadowApp.grantPermissions(asked);
        shadowApp.clearNextStartedActivities(); // the permission dialog
        // Answering request code 112 with both granted is what lets the activity create the
        // Mobotex folder, start BinderService and enqueue the download, as the next checks
        // require.
        start.onRequestPermissionsResult(112, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertTrue(new File(new Helper(app).getMobotexFolder()).isDirectory());
        assertEquals(BinderService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.start_begin_receive_data), status(start));
        assertEquals(1, downloads.getRequestCount());
        // The request is found by the id the activity stored. Its address names app 1022 and
        // main.sqlite.
        assertEquals("http://mt.offlinemaps.example/files/sqliteForAll/1022/main.sqlite",
                shadowOf(downloads.getRequest(dbDownloadId())).getUri().toString());

        // a favourite of the old data, and the new database with the same place
        ContentValues favourite = new ContentValues();
        favourite.put("name", "Museum");
        favourite.put("latitude", 55.75);
        favourite.put("longitude", 37.61);
        favourite.put("server_id", 77);
        favourite.put("favorite", "1");
        // The favourite goes into the user table before the copy. Afterwards, the new database's
        // row with server_id 77, written with favorite 0, must read 1, so the copy has to carry
        // favourites over to the matching server_id.
        UserTable userTable = new UserTable(app);
        userTable.insert(favourite);
        userTable.closeDatabase();
        writeDownloadedDb();

        Intent copy = finishDownload(start, DownloadManager.STATUS_SUCCESSFUL);
        // The completion only records the CopyDatabaseService start. The test runs that service
        // itself from the returned intent.
        Robolectric.buildService(CopyDatabaseService.class, copy).create().startCommand(0, 1);
        // The map opens only once the copy is done, so the test waits until an activity has been
        // started.
        waitFor(() -> shadowApp.peekNextStartedActivity() != null, "the map to open");
        Intent map = shadowApp.getNextStartedActivity();
        assertEquals(SearchGlActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("is_new_from_start", false));
        assertFalse(downloaded.exists());
        MarkersTable markers = new MarkersTable(app, new Settings().getDbFileName(app, "test"));
        assertEquals("1", markers.select(new String[]{"favorite"}, "server_id=?", new String[]{"77"}).get(0).get("favorite"));
        markers.closeDatabase();
        // After a copy from a real file, the stored hash is 32 characters long. Compare the empty
        // hash stored when the file is missing.
        assertEquals(32, prefs.loadStringPreferences("sqlite_hash_1022").length());
    }

    @Test
    public void failedDownloadShowsTheErrorAndATapRetries() {
        // Granting before setup means no permission request is needed, so the download is enqueued
        // while the activity opens.
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // BinderService's start is cleared so that finishDownload returns only a service started
        // by the completion. For a failure, that must be none.
        shadowApp.clearStartedServices();

        assertNull(finishDownload(start, DownloadManager.STATUS_FAILED));
        assertEquals("Data download failed. Tap to try again.", status(start));
        // A tap on the status text enqueues a second download and restores the receiving message.
        assertTrue(start.findViewById(R.id.start_status).performClick());
        assertEquals(2, downloads.getRequestCount());
        assertEquals(app.getString(R.string.start_begin_receive_data), status(start));
    }

    @Test
    public void aReportedDownloadWithoutItsFileStillOpensTheMapWithNoHash() throws Exception {
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowApp.clearStartedServices();

        // The download is reported successful, but no main.sqlite was written. The copy still
        // opens the map, and it stores an empty hash.
        Robolectric.buildService(CopyDatabaseService.class, finishDownload(start, DownloadManager.STATUS_SUCCESSFUL)).create().startCommand(0, 1);
        waitFor(() -> shadowApp.peekNextStartedActivity() != null, "the map to open");
        assertEquals(SearchGlActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertEquals("", prefs.loadStringPreferences("sqlite_hash_1022"));
    }

    @Test
    public void anotherDownloadEndingIsIgnoredAndARemovedDataDownloadFails() {
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // A completion for any id other than the stored one must leave the status unchanged.
        start.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, dbDownloadId() + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.start_begin_receive_data), status(start));

        // With the request removed, a completion for the stored id must be treated as a failed
        // download.
        app.getSystemService(DownloadManager.class).remove(dbDownloadId());
        start.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, dbDownloadId()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Data download failed. Tap to try again.", status(start));
    }

    @Test
    public void anUpdateWithoutItsFileKeepsTheOldHashAndOpensTheMapOnce() throws Exception {
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
        obb.mkdirs();
        writeDownloadedDb(); // the installed database
        // The database is built in Downloads and then moved into the obb folder. This gives an
        // installed database while no downloaded file exists.
        assertTrue(downloaded.renameTo(new File(obb, "patch.1." + app.getPackageName() + ".obb")));
        prefs.saveStringPreferences("sqlite_hash_1022", "old");
        // The service is started directly with newHash and oldHash, as for an update. Without the
        // downloaded file, the old hash must stay.
        Intent copy = new Intent(app, CopyDatabaseService.class).putExtra("newHash", "new").putExtra("oldHash", "old");
        CopyDatabaseService service = Robolectric.buildService(CopyDatabaseService.class, copy).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf(), "the service's end");
        assertEquals(SearchGlActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        // The map must be opened exactly once, even though the copy had nothing to install.
        assertNull(shadowApp.getNextStartedActivity());
        assertEquals("old", prefs.loadStringPreferences("sqlite_hash_1022"));
    }

    private long dbDownloadId() {
        return prefs.loadLongPreferences("download_helper_enqueue_db");
    }

    /** Ends the database download as DownloadManager does; returns the service started then. */
    private Intent finishDownload(StartActivity start, int downloadStatus) {
        long id = dbDownloadId();
        // The status is set on the request before the broadcast, so the activity sees it for that
        // id when it handles the completion.
        shadowOf(downloads.getRequest(id)).setStatus(downloadStatus);
        start.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The broadcast is delivered on the main looper. Idling runs the activity's receiver
        // before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService also takes the intent off the queue, and it gives null when
        // nothing was started.
        return shadowApp.getNextStartedService();
    }

    private void writeDownloadedDb() {
        downloaded.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(downloaded, null);
        // Same name, place and server_id as the first test's favourite, but with favorite 0, so
        // the copy is what must set it to 1.
        db.execSQL("CREATE TABLE markers (id INTEGER PRIMARY KEY, name, latitude, longitude, server_id INTEGER, favorite BOOL)");
        db.execSQL("INSERT INTO markers (name, latitude, longitude, server_id, favorite) VALUES ('Museum', 55.75, 37.61, 77, 0)");
        db.close();
    }

    private String status(StartActivity start) {
        return ((TextView) start.findViewById(R.id.start_status)).getText().toString();
    }
}
