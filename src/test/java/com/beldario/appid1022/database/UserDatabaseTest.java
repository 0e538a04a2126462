/*
 * Robolectric tests of the SQLite table wrappers. The first covers UserTable on user_db.sqlite in
 * the app's databases directory: insert, update and select, then an upgrade from a hand-built
 * version-4 file to version 5. The last test builds one file with plain SQLite and opens
 * MarkersTable, MapListFirst, MapList and MarkersVirtualTable on it by absolute path.
 */
package com.beldario.appid1022.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userTableInsertsSelectsAndUpdatesRowsInUserDb() {
        UserTable table = new UserTable(context);
        ContentValues point = new ContentValues();
        point.put("name", "Cafe");
        point.put("latitude", 55.75);
        point.put("longitude", 37.62);
        point.put("server_id", 7);
        // favorite is stored as the string "0" and later matched with "favorite=?" and "1".
        point.put("favorite", "0");
        assertTrue(table.insert(point) > 0);

        ContentValues favorite = new ContentValues();
        favorite.put("favorite", "1");
        // The where clause binds "7" as a string against the integer server_id stored above.
        table.update(favorite, "server_id=?", new String[]{"7"});

        // select returns a SparseArray keyed by row index from 0. Each row maps a column name to
        // its value as a string, so server_id 7 comes back as "7".
        SparseArray<HashMap<String, String>> rows = table.select(UserTable.allUserColumns, "favorite=?", new String[]{"1"});
        assertEquals(1, rows.size());
        assertEquals("Cafe", rows.get(0).get("name"));
        assertEquals("7", rows.get(0).get("server_id"));
        table.closeDatabase();
        assertTrue(context.getDatabasePath("user_db.sqlite").exists());
    }

    @Test
    public void openingVersion4FileAddsAppIdAndKeepsRows() {
        File file = context.getDatabasePath("user_db.sqlite");
        file.getParentFile().mkdirs();
        // Builds a version-4 user file by hand: a markers table without app_id, holding one row.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE markers (id INTEGER PRIMARY KEY, name NOT NULL, latitude, longitude, server_id, favorite)");
        old.execSQL("INSERT INTO markers (name, latitude, longitude) VALUES ('Old', 1, 2)");
        // UserTable's open sees version 4 and runs its upgrade, which must add app_id and keep the
        // old row.
        old.setVersion(4);
        old.close();

        UserTable table = new UserTable(context);
        ContentValues point = new ContentValues();
        point.put("name", "New");
        point.put("latitude", 1.0);
        point.put("longitude", 2.0);
        // This insert succeeds only if the upgrade added the app_id column.
        point.put("app_id", "1022");
        assertTrue(table.insert(point) > 0);

        assertEquals(5, table.getVersion());
        assertEquals("New", table.select(new String[]{"name"}, "app_id=?", new String[]{"1022"}).get(0).get("name"));
        // Two rows: the old 'Old' row survived the upgrade beside the new one.
        assertEquals(2, table.select(new String[]{"name"}).size());
        table.closeDatabase();
    }

    @Test
    public void tablesOpenedOnExistingFileByPathReadItsRowsAndFillFtsIndex() {
        // The file lives in the files directory, not the databases directory. Each table is
        // pointed at it through the absolute path below.
        File file = new File(context.getFilesDir(), "main1022.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE markers (icon_url, name, latitude, longitude, map_id, server_id INTEGER, ratingPlus, lang)");
        db.execSQL("INSERT INTO markers VALUES ('k.png', 'Kremlin', 55.75, 37.62, 1, 7, 5, 'en'), ('', 'Arbat', 55.74, 37.59, 1, 8, 2, 'en')");
        db.execSQL("CREATE TABLE map_list_first (map_id, map_name_en)");
        db.execSQL("INSERT INTO map_list_first VALUES (1, 'Russia')");
        db.execSQL("CREATE TABLE map_list (map_id, map_id_first INTEGER, map_name_en)");
        // Paris belongs to first-level map 2, so filtering on map_id_first 1 keeps only Moscow.
        db.execSQL("INSERT INTO map_list VALUES (10, 1, 'Moscow'), (20, 2, 'Paris')");
        db.close();
        String path = file.getAbsolutePath();

        MarkersTable markers = new MarkersTable(context, path);
        assertTrue(markers.isTableExists());
        assertEquals("Kremlin", markers.select(MarkersTable.MAIN_COLUMNS, "server_id=?", new String[]{"7"}).get(0).get("name"));
        markers.closeDatabase();

        MapListFirst first = new MapListFirst(context, path);
        // Reports true because the test created map_list_first itself.
        assertTrue(first.isTableExistsWithoutCreating());
        assertEquals("Russia", first.select(new String[]{"map_id", "map_name_en"}, "map_name_en ASC").get(0).get("map_name_en"));
        first.closeDatabase();

        MapList list = new MapList(context, path);
        SparseArray<HashMap<String, String>> maps = list.select(new String[]{"map_id", "map_name_en"}, "map_id_first=?", new String[]{"1"}, "map_name_en ASC");
        assertEquals(1, maps.size());
        assertEquals("Moscow", maps.get(0).get("map_name_en"));
        list.closeDatabase();

        MarkersVirtualTable index = new MarkersVirtualTable(context, path);
        // createTable must run before insertDataToVirtualTable, which fills the full-text index
        // from the markers rows already in this file.
        index.createTable();
        index.insertDataToVirtualTable();
        // The prefix query krem* matches Kremlin but not Arbat, so one row comes back, carrying
        // server_id 7.
        SparseArray<HashMap<String, String>> found = index.select(new String[]{"name", "server_id"}, "markers_virtual MATCH ?", new String[]{"krem*"});
        assertEquals(1, found.size());
        assertEquals("7", found.get(0).get("server_id"));
        index.closeDatabase();
    }
}
