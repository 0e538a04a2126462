/*
 * Checks the map screen's search: offline it queries a places database in the expansion file, and
 * otherwise it asks a geocoder whose answers come from the rule's local server. search() types a
 * query into the toolbar and waits for a new results adapter, and tap() picks a row. The tests
 * then check the opened marker or the map position, and read back what a tap stored, from the
 * catalog's history list or from the history table.
 */
package com.beldario.appid1022.activities;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.beldario.appid1022.LocalServer;
import com.beldario.appid1022.R;
import com.beldario.appid1022.database.EasySearchHistoryTable;
import com.beldario.appid1022.fragment.InfoWindowFragment;
import com.beldario.appid1022.helper.MyPreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import static com.beldario.appid1022.TestWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final LocalServer local = new LocalServer();
    private SearchGlActivity screen;

    /** Submits the query in the toolbar's search view; the names listed. */
    private List<String> search(String query) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.open_gl_results_container);
        // The old adapter is kept so the wait ends only once this query's results are set, even if
        // they are empty or equal the last ones.
        ListAdapter before = list.getAdapter();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.open_gl_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(query, true);
        waitFor(() -> list.getAdapter() != before, "the results");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Row text comes from each item's toString, which the assertions compare with names.
            rows.add(list.getItemAtPosition(i).toString());
        }
        return rows;
    }

    private void tap(int position) {
        ((ListView) screen.findViewById(R.id.open_gl_results_container)).performItemClick(null, position, 0);
        // The click is made by position with no view; idling runs what it posts, such as opening a
        // marker.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        screen = Robolectric.buildActivity(SearchGlActivity.class, new Intent(app, SearchGlActivity.class)).setup().get();
    }

    @Test
    public void placesAreFoundOfflineOpenAndGoToTheHistory() throws Exception {
        // The places database is the patch expansion file under Android/obb, named
        // patch.1.<package>.obb.
        File places = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName() + "/patch.1." + app.getPackageName() + ".obb");
        places.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(places, null);
        // Columns are untyped except the ids, as SQLite allows; the screen reads its markers from
        // this table.
        db.execSQL("CREATE TABLE markers (name, latitude, longitude, server_id INTEGER, map_id INTEGER, ratingPlus, lang, icon_url)");
        // Two of the three names contain museum; the gallery must not match.
        db.execSQL("INSERT INTO markers VALUES ('State Museum', 55.75, 37.61, 101, 12, 0, 'en', ''),"
                + " ('Army Museum', 55.76, 37.62, 102, 12, 0, 'en', ''), ('Gallery', 55.74, 37.6, 103, 11, 0, 'en', '')");
        db.close();
        // No active network, so the search runs against the offline database.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start();
        // The lower-case query matches Museum, so the match ignores case.
        assertEquals(Arrays.asList("Army Museum", "State Museum"), search("museum"));
        // The index is filled once: a second search finds each place once.
        assertEquals(Arrays.asList("Army Museum", "State Museum"), search("museum"));
        // Taps State Museum, then Army Museum; the info window shows the last one tapped, id 102.
        tap(1);
        tap(0);
        InfoWindowFragment window = (InfoWindowFragment) screen.getSupportFragmentManager().findFragmentByTag("InfoWindowActivity");
        assertEquals("102", window.getMarker().getServerId());

        shadowOf(screen).clickMenuItem(R.id.menu_catalog);
        // Idling lets the catalog attach before its switch is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.catalog_fragment_switch).performClick();
        ListView history = (ListView) screen.findViewById(R.id.catalog_fragment_listView);
        // The history lists the latest tap first.
        assertEquals("Army Museum", ((HashMap<?, ?>) history.getItemAtPosition(0)).get("name"));
        assertEquals("State Museum", ((HashMap<?, ?>) history.getItemAtPosition(1)).get("name"));
    }

    @Test
    public void addressesComeFromTheGeocoderCentreTheMapAndGoToTheHistory() throws Exception {
        MyPreferencesManager preferences = new MyPreferencesManager(app);
        // The map borders cover longitude 37 to 38 and latitude 55 to 56.
        preferences.saveStringPreferences("map_border_left", "37");
        preferences.saveStringPreferences("map_border_right", "38");
        preferences.saveStringPreferences("map_border_bottom", "55");
        preferences.saveStringPreferences("map_border_top", "56");
        // Two results, but Paris at 48.85, 2.35 lies outside the borders, so only Tverskaya 1 is
        // listed.
        local.server.enqueue(new MockResponse().setBody("{\"resourceSets\":[{\"resources\":[{\"name\":\"Tverskaya 1\",\"geocodePoints\":[{\"coordinates\":[55.76,37.61]}]},"
                + "{\"name\":\"Paris\",\"geocodePoints\":[{\"coordinates\":[48.85,2.35]}]}]}]}"));
        start();
        assertEquals(Collections.singletonList("Tverskaya 1"), search("tverskaya"));
        // Only the start of the request line is compared, up to and including the start of the key
        // parameter.
        assertTrue(local.server.takeRequest(30, TimeUnit.SECONDS).getRequestLine()
                .startsWith("GET http://dev.virtualearth.net/REST/v1/Locations?query=tverskaya&key=YOUR_BING_MAPS_KEY_"));
        tap(0);
        // Tapping an address centres the map on its point, within 1e-6 degrees.
        assertEquals(55.76, screen.openGlMap.getMapPosition().getLatitude(), 1e-6);
        assertEquals(37.61, screen.openGlMap.getMapPosition().getLongitude(), 1e-6);
        EasySearchHistoryTable history = new EasySearchHistoryTable(app);
        // A TreeMap sorts the keys for a stable string; an address row has the name repeated as
        // address and empty map_id and server_id.
        assertEquals("{_id=1, address=Tverskaya 1, latitude=55.76, longitude=37.61, map_id=, name=Tverskaya 1, server_id=}",
                new TreeMap<>(history.select(history.ALL_COLUMNS).get(0)).toString());

        // With ru as the default language the next search goes to the other geocoder, whose JSON
        // has a different shape.
        preferences.saveStringPreferences("def_lang", "ru");
        local.server.enqueue(new MockResponse().setBody("{\"response\":{\"GeoObjectCollection\":{\"featureMember\":["
                + "{\"GeoObject\":{\"metaDataProperty\":{\"GeocoderMetaData\":{\"text\":\"Arbat 2\"}},\"Point\":{\"pos\":\"37.59 55.75\"}}}]}}}"));
        assertEquals(Collections.singletonList("Arbat 2"), search("arbat"));
        assertEquals("GET http://geocode-maps.yandex.ru/1.x/?format=json&geocode=arbat HTTP/1.1",
                local.server.takeRequest(30, TimeUnit.SECONDS).getRequestLine());

        // A server error gives an empty list rather than a failure, and the no-result view shows.
        local.server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(Collections.emptyList(), search("nowhere"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.open_gl_no_search_result).getVisibility());
        // Going back hides the no-result view.
        screen.onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.open_gl_no_search_result).getVisibility());
    }
}
