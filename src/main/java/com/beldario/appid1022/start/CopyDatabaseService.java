/*
 * Installs a database that the download manager saved as main.sqlite in the public Downloads
 * folder. onHandleIntent reads the new and old hashes from the intent and closes the user
 * database. It then copies the file to the path ApkExpansionLoader reports, deletes the downloaded
 * copies, stores the new hash, clears the update flag, and marks favourites again in the installed
 * markers table. If the download cannot be read, it logs the reason and opens SearchGlActivity on
 * whatever database already exists. The fields are shared state: onHandleIntent must set newHash,
 * oldHash and dbFileName before copyFavoritesToMarkers and startSearchActivity read them.
 */
package com.beldario.appid1022.start;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1022.activities.SearchGlActivity;
import com.beldario.appid1022.database.MarkersTable;
import com.beldario.appid1022.database.UserTable;
import com.beldario.appid1022.expansion.ApkExpansionLoader;
import com.beldario.appid1022.helper.FirebaseUtil;
import com.beldario.appid1022.helper.FlurryUtil;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class CopyDatabaseService extends IntentService {

    final String tag = "CopyDatabaseService";
    String newHash = "";
    /**
     * An empty oldHash marks a first install and selects the new-user event and extra. It is null
     * when the intent carried no such extra.
     */
    private String oldHash = "";
    String dbFile = "";
    String dbFileName = "";

    public CopyDatabaseService() {
        super("CopyDatabaseService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(tag, "onStartCommand");

        if (intent != null) {
            // getStringExtra returns null for a missing extra, which is why every later hash check
            // also tests for null.
            newHash = intent.getStringExtra("newHash");
            oldHash = intent.getStringExtra("oldHash");
        }

        MyPreferencesManager preferencesManager = new MyPreferencesManager(this);
        FirebaseUtil firebaseUtil = new FirebaseUtil();
        String id = new Settings().getAppId(this);
        dbFile = new Settings().getDbFileNameIfDbNotExisting(this);
        // The path of the currently installed database. It is empty when none exists yet, and the
        // first-install check below relies on that.
        dbFileName = new Settings().getDbFileName(this, tag);

        File from = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/main.sqlite");
        UserTable userTable = new UserTable(this);
        userTable.closeDatabase();
        // An anonymous subclass is used only to get the database path. updateZipStatus is left
        // empty because this service shows no progress.
        String dbPath = new ApkExpansionLoader(this, id, preferencesManager) {
            @Override
            public void updateZipStatus(String s) {

            }
        }.getObbDBPath();
        File to = new File(dbPath);
        Log.d(tag, "to = " + to.getAbsolutePath());
        Log.d(tag, "from.getAbsolutePath() = " + from.getAbsolutePath());
        Log.d(tag, "from.exists() = " + from.exists());
        Log.d(tag, "from.canRead() = " + from.canRead());

        // The copy is attempted only when the download exists and can be read. Otherwise the
        // branch below logs the first failing check.
        if (from.exists() && from.canRead()) {
            boolean isCopyComplete = copyFile(from, to);
            if (isCopyComplete) {
                dbFileName = dbPath; // the installed file: getDbFileName gives this same path now
                if (newHash == null || newHash.isEmpty()) {
                    // When no hash was passed in, the hash is taken from the downloaded file
                    // itself.
                    newHash = BaseStartActivity.getFileHash(from); // names the database the server sent
                }
                // Only an empty oldHash counts as a new user. A null oldHash does not log this
                // event.
                if(oldHash != null && oldHash.isEmpty()){
                    firebaseUtil.logEvent("new_user_db_copy_success", new Bundle());
                }
                Log.d(tag, "Копирование выполнено");
            } else {
                Log.d(tag, "Ошибка копирования");
                logFlurryEvent("start", "db updater", "service copy file error");
                newHash = ""; // nothing installed: no hash is stored, so the update is tried again
            }
        } else {
            Log.d(tag, "Копирование скаченной БД невозможно");
            logFlurryEvent("start", "db updater", "service copy impossible = " + Environment.getExternalStorageDirectory().getPath());
            if (!from.exists()) {
                logFlurryEvent("start", "db updater", "service copy impossible - from isn't exist!");
            } else if (!from.canRead()) {
                logFlurryEvent("start", "db updater", "service copy impossible - from can't read!");
            } else if (!to.canWrite()) {
                logFlurryEvent("start", "db updater", "service copy impossible - dbPathFile can't write!");
            }

            if (dbFileName.isEmpty()) { // a first install: no database to open, no hash to store
                startSearchActivity();
                return;
            }
            // Every path in this block ends in SearchGlActivity. The table check only decides
            // which event is logged.
            MarkersTable markersTable = new MarkersTable(this, dbFileName);
            if (markersTable.isTableExists()) {
                logFlurryEvent("start", "db updater", "service copy impossible, table exist");
                startSearchActivity();
            } else {
                if (markersTable.isTableExists()) {
                    logFlurryEvent("start", "db updater", "service copy impossible, copied");
                    markersTable.closeDatabase();
                    startSearchActivity();
                    return;
                } else {
                    logFlurryEvent("start", "db updater", "service copy impossible, table isn't exist");
                    startSearchActivity();
                }
            }
            markersTable.closeDatabase();
            return;
        }

        // удаляем скачанные файлы БД из папки загрузок
        File fileList[] = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        if (fileList != null && fileList.length > 0) {
            for (File file : fileList) {
                if (file.getName().matches("main(-\\d+)?\\.sqlite")) { // main.sqlite and the copies the download manager numbered
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
        Log.d(tag, "Выполнили удаление старых файлов");

        Log.d(tag, "newHash: " + newHash);
        // The hash is stored under a key per app id, for example "sqlite_hash_7" for an id of 7,
        // and the update flag is reset to 0.
        if (newHash != null && !newHash.equals("")) {
            preferencesManager.saveStringPreferences("sqlite_hash_" + id, newHash);
            preferencesManager.saveIntPreferences("is_db_need_update", 0);
        }
        // This runs even after a failed copy. dbFileName then still names the previously installed
        // database.
        copyFavoritesToMarkers();
        preferencesManager.saveIntPreferences("map_setting_type_user", 2);
        Log.d(tag, "Запустили MainActivity");
        startSearchActivity();
    }

    /**
     * Reads the server_id of every user row marked favorite = 1, then sets favorite to "1" on the
     * markers row with the same server_id. Ids with no markers row are skipped, so favourites
     * survive a database replacement only where the new data still holds the point.
     */
    private void copyFavoritesToMarkers() {
        UserTable userTable = new UserTable(this);

        SparseArray<HashMap<String, String>> userData = userTable.select(new String[]{"server_id"}, "favorite=?", new String[]{"1"});
        // The user database is closed before the markers database is opened, so only one of them
        // is open at a time.
        userTable.closeDatabase();

        MarkersTable table = new MarkersTable(this, dbFileName);
        for (int i = 0; i < userData.size(); i++) {
            String serverId = userData.get(i).get("server_id");
            SparseArray<HashMap<String, String>> markerData = table.select(new String[]{"id"}, "server_id=?", new String[]{serverId});
            if (markerData.size() > 0) {
                Log.d(tag, "Обновили точку " + serverId);
                ContentValues cv = new ContentValues();
                cv.put("favorite", "1");
                table.update(cv, "server_id=?", new String[]{serverId});
            }
        }
        table.closeDatabase();
    }

    /**
     * Opens SearchGlActivity as the root of a new task with the back stack cleared, so back does
     * not return to the start screen. An empty oldHash adds is_new_from_start; a null or non-empty
     * one adds is_old_from_start.
     */
    private void startSearchActivity() {
        Intent searchActivity = new Intent(this, SearchGlActivity.class);
        if (oldHash != null && oldHash.isEmpty()) {
            searchActivity.putExtra("is_new_from_start", true);
        } else {
            searchActivity.putExtra("is_old_from_start", true);
        }
        searchActivity.putExtra("map_trigger", "offline_map");
        startActivity(searchActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Copies in 1 KB chunks and returns false on any IOException. A partly written target may
     * remain in that case. Missing parent folders are created first.
     */
    private boolean copyFile(File from, File to) {
        try {
            //noinspection ResultOfMethodCallIgnored
            to.getParentFile().mkdirs();

            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);

            try {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file. The loop stops there after writing every full or
                // partial chunk.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            Log.e(tag, e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null or empty value is replaced by "load". For example, ("start", "db updater", "") logs
     * {db updater=load} under "start".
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
