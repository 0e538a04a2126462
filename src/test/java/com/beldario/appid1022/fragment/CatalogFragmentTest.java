/*
 * Robolectric tests of the catalog opened from SearchGlActivity's menu. The first test writes a
 * places database as the patch expansion file plus two history rows. It then walks first-level to
 * second-level lists, opens a map, and switches to the history to open a place. The second starts
 * without data and drives the footer: it starts the update, then refuses for lack of space, and
 * stops opening anything once the data appears.
 */
package com.beldario.appid1022.fragment;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.activities.SearchGlActivity;
import com.beldario.appid1022.database.EasySearchHistoryTable;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.beldario.appid1022.fragment.ScreenSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatalogFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test before openCatalog, rows or clickRow are used.
     */
    private SearchGlActivity screen;

    private void openCatalog() {
        shadowOf(screen).clickMenuItem(R.id.menu_catalog);
        // Idles after the menu click so the catalog is shown before its list is read.
        idle();
    }

    /** The rows' first lines, as shown. */
    private List<String> rows(int listId) {
        ListView list = (ListView) screen.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds each row fresh, passing a null convertView, and reads its first line,
            // android.R.id.text1.
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    private void clickRow(int position) {
        ((ListView) screen.findViewById(R.id.catalog_fragment_listView)).performItemClick(null, position, 0);
        idle();
    }

    @Test
    public void catalogDrillsDownOpensMapsAndHistory() {
        // The places database is the "patch" expansion file (no OBB folder here: the loader's fallback).
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
        // Android/obb/<package>/patch.1.<package>.obb is the path the places loader falls back to.
        obb.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(obb, "patch.1." + app.getPackageName() + ".obb"), null);
        db.execSQL("CREATE TABLE map_list_first (map_id, map_name_en)");
        // Parks is inserted before Museums, so the expected "Museums", "Parks" proves the list
        // sorts by name.
        db.execSQL("INSERT INTO map_list_first VALUES (2, 'Parks'), (1, 'Museums')");
        db.execSQL("CREATE TABLE map_list (map_id, map_id_first INTEGER, map_name_en)");
        // Likewise Art museums sorts before History museums at the second level, and only map 1's
        // children show under Museums.
        db.execSQL("INSERT INTO map_list VALUES (12, 1, 'History museums'), (11, 1, 'Art museums'), (21, 2, 'City parks')");
        db.execSQL("CREATE TABLE markers (name, latitude, longitude, server_id INTEGER, map_id INTEGER, ratingPlus, lang, icon_url)");
        // Map 12 has two places and map 11 one, so opening History museums must list exactly Army
        // Museum and State Museum.
        db.execSQL("INSERT INTO markers VALUES ('State Museum', 55.75, 37.61, 101, 12, 0, 'en', ''),"
                + " ('Army Museum', 55.75, 37.61, 102, 12, 0, 'en', ''), ('Gallery', 55.74, 37.6, 103, 11, 0, 'en', '')");
        db.close();
        EasySearchHistoryTable history = new EasySearchHistoryTable(app);
        // One place row with a server_id and one map row with a map_id. City parks is inserted
        // last and must list first.
        for (String[] row : new String[][]{{"Army Museum", "102", ""}, {"City parks", "", "21"}}) {
            ContentValues values = new ContentValues();
            values.put("name", row[0]);
            values.put("server_id", row[1]);
            values.put("map_id", row[2]);
            values.put("address", "");
            values.put("latitude", "55.75");
            values.put("longitude", "37.61");
            history.insert(values);
        }
        history.closeDatabase();
        screen = Robolectric.buildActivity(SearchGlActivity.class).setup().get();

        openCatalog();
        assertEquals(Arrays.asList("Museums", "Parks"), rows(R.id.catalog_fragment_listView));
        clickRow(0);
        assertEquals(Arrays.asList("Art museums", "History museums"), rows(R.id.catalog_fragment_listView));
        // The up button returns from the second level to the first.
        screen.findViewById(R.id.catalog_fragment_up_button_layout).performClick();
        assertEquals(Arrays.asList("Museums", "Parks"), rows(R.id.catalog_fragment_listView));
        // A second-level row opens its map: the catalog closes, its name and its places show.
        clickRow(0);
        // After Museums, row 1 is History museums, the second name in sorted order.
        clickRow(1);
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("CatalogFragment"));
        assertEquals("History museums", screen.getTitle().toString());
        // The map's places are also sorted by name.
        assertEquals(Arrays.asList("Army Museum", "State Museum"), rows(R.id.open_gl_results_container));

        // The history, newest first; a place's row opens the place.
        openCatalog();
        // The switch changes the catalog to the history list.
        screen.findViewById(R.id.catalog_fragment_switch).performClick();
        assertEquals(Arrays.asList("City parks", "Army Museum"), rows(R.id.catalog_fragment_listView));
        // Row 1 is Army Museum, a place, which opens the info window for server_id 102 instead of
        // a map.
        clickRow(1);
        InfoWindowFragment infoWindow = (InfoWindowFragment) screen.getSupportFragmentManager().findFragmentByTag("InfoWindowActivity");
        assertEquals("102", infoWindow.getMarker().getServerId());
    }

    @Test
    public void withoutDataTheFooterStartsTheUpdateOrSaysTheRoomNeeded() {
        MyPreferencesManager preferences = new MyPreferencesManager(app);
        // 1048576 bytes is 1 Mb, small enough for the free space here, so the button starts
        // StartActivity and flags the update.
        preferences.saveStringPreferences("db_file_size_1022", "1048576");
        screen = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        openCatalog();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.download_data_container).getVisibility());
        screen.findViewById(R.id.download_data_btn).performClick();
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, preferences.loadIntPreferences("is_db_need_update"));

        preferences.saveIntPreferences("is_db_need_update", 0);
        // 1000000000000000 / 1048576 = 953674316.40625, shown truncated as 953674316 Mb. The free
        // space is more than that can be.
        preferences.saveStringPreferences("db_file_size_1022", "1000000000000000");
        screen.findViewById(R.id.download_data_btn).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Error. No free space. You have: \\d+ Mb. You need: 953674316 Mb."));
        // On the space error nothing is started and the update flag stays 0.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, preferences.loadIntPreferences("is_db_need_update"));

        // The data arrives while the catalog stays open: its rows show above the footer, and a tap
        // on the footer beside its button opens nothing.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
        // The same patch file now appears with one first-level map.
        obb.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(obb, "patch.1." + app.getPackageName() + ".obb"), null);
        db.execSQL("CREATE TABLE map_list_first (map_id, map_name_en)");
        db.execSQL("INSERT INTO map_list_first VALUES (1, 'Museums')");
        db.close();
        // Switching to the history and back reloads the catalog from the new file.
        screen.findViewById(R.id.catalog_fragment_switch).performClick();
        screen.findViewById(R.id.catalog_fragment_switch).performClick();
        clickRow(1);
        // Two rows: Museums and the footer. Clicking the footer at position 1 leaves the list as
        // it was.
        assertEquals(2, ((ListView) screen.findViewById(R.id.catalog_fragment_listView)).getCount());
    }
}
