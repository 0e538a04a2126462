/*
 * Robolectric tests of the directions drawer in SearchGlActivity. ScreenSupport builds a routing
 * graph, and after launch it moves the device location. Points are picked from a RecyclerView
 * picker, the route type is kept in Prefs, and generating closes the drawer and opens
 * NavigatorFragment. The second test shows a paid language counting tries down before opening
 * ProFragment.
 */
package com.beldario.appid1022.fragment;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.activities.SearchGlActivity;
import com.beldario.appid1022.database.EasySearchHistoryTable;
import com.beldario.appid1022.helper.LangHelper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.beldario.appid1022.fragment.ScreenSupport.idleFor;
import static com.beldario.appid1022.fragment.ScreenSupport.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GetDirectionFragmentTest {

    private SearchGlActivity screen;

    private void click(int id, long millis) {
        screen.findViewById(id).performClick();
        // Idles the given milliseconds so the drawer's timed changes, such as sliding in, finish
        // before the checks.
        idleFor(millis);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Null while the drawer is not attached. Only null-ness is checked, hence Object.
     */
    private Object drawer() {
        return screen.getSupportFragmentManager().findFragmentByTag("GetDirectionFragment");
    }

    @Test
    public void drawerPicksPointsKeepsRouteTypeAndRoutes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScreenSupport.buildGraph(app);
        EasySearchHistoryTable history = new EasySearchHistoryTable(app);
        ContentValues station = new ContentValues();
        // A history place with server_id 7 and an empty map_id, so the picker offers it as a
        // place.
        for (String[] value : new String[][]{{"name", "Station"}, {"address", ""}, {"server_id", "7"},
                {"latitude", "55.759"}, {"longitude", "37.62"}, {"map_id", ""}}) {
            station.put(value[0], value[1]);
        }
        history.insert(station);
        history.closeDatabase();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        // The location is moved after launch, 55.75, 37.6005, and later serves as "My location".
        ScreenSupport.moveTo(app, 55.75, 37.6005);

        shadowOf(screen).clickMenuItem(R.id.menu_directions);
        idleFor(300);
        assertEquals(VISIBLE, screen.findViewById(R.id.get_directions_drawer_ll).getVisibility());
        // Translation 0 means the drawer has slid fully in within the 300 ms.
        assertEquals(0f, screen.findViewById(R.id.get_directions_drawer_ll).getTranslationY(), 0.1f);
        // Without a destination the host keeps the drawer open.
        click(R.id.get_directions_drawer_generate, 300);
        assertEquals("Choose the start and the destination", ShadowToast.getTextOfLatestToast());
        assertNotNull(drawer());

        // The picker's rows: the centre of the map, my location, a place from the history.
        RecyclerView picker = (RecyclerView) screen.findViewById(R.id.get_directions_drawer_rv);
        click(R.id.get_directions_drawer_from, 500);
        // Opening the picker shows the dark overlay, and picking a row hides it again.
        assertEquals(VISIBLE, screen.findViewById(R.id.get_directions_drawer_black_fon).getVisibility());
        tapRow(picker, 1);
        assertEquals(GONE, screen.findViewById(R.id.get_directions_drawer_black_fon).getVisibility());
        // Row 1, the map's centre, fills the field with a "lat, lon" pair of plain numbers.
        assertTrue(text(R.id.get_directions_drawer_from).matches("[\\d.-]+, [\\d.-]+"));
        click(R.id.get_directions_drawer_from, 500);
        tapRow(picker, 0);
        assertEquals("My location", text(R.id.get_directions_drawer_from));
        click(R.id.get_directions_drawer_to, 500);
        // Row 2 opens the catalog in history mode with its switch hidden. Tapping its first row,
        // Station, closes the catalog and fills the destination.
        tapRow(picker, 2);
        assertEquals(GONE, screen.findViewById(R.id.catalog_fragment_switch).getVisibility());
        ((ListView) screen.findViewById(R.id.catalog_fragment_listView)).performItemClick(null, 0, 0);
        idleFor(0);
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("CatalogFragment"));
        assertEquals("Station", text(R.id.get_directions_drawer_to));

        // Walking is stored, and it comes back with the drawer, as do the points.
        click(R.id.get_directions_drawer_walk, 0);
        // Tapping walking stores the foot route type at once, without generating.
        assertTrue(Prefs.isRouteTypeFoot());
        click(R.id.get_directions_drawer_close, 300);
        assertNull(drawer());
        shadowOf(screen).clickMenuItem(R.id.menu_directions);
        idleFor(300);
        // On reopening, the chosen type shows at full alpha 255 and the other at 130.
        assertEquals(255, ((ImageView) screen.findViewById(R.id.get_directions_drawer_walk)).getImageAlpha());
        assertEquals(130, ((ImageView) screen.findViewById(R.id.get_directions_drawer_car)).getImageAlpha());
        assertEquals("Station", text(R.id.get_directions_drawer_to));

        // Generate routes on the town's graph; the drawer closes and the route's length shows.
        click(R.id.get_directions_drawer_generate, 300);
        assertNull(drawer());
        ScreenSupport.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("NavigatorFragment") != null);
        // The route from the moved location to Station over ScreenSupport's graph measures 2.22
        // km.
        assertEquals("2.22 km", text(R.id.navigator_total_distance));
    }

    /** A paid language: five routes, each try counted down; the sixth opens the offer at routing's page instead. */
    @Test
    public void paidLanguageRoutesFiveTimesThenOpensTheOffer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScreenSupport.buildGraph(app);
        MyPreferencesManager preferences = new MyPreferencesManager(app);
        preferences.saveStringPreferences("is_offline_map_paid", "1");
        preferences.saveStringPreferences(LangHelper.DEFAULT_LANG_KEY, "de"); // the device speaks English
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The start intent carries a latitude and longitude, 55.755, 37.62.
        screen = Robolectric.buildActivity(SearchGlActivity.class, new Intent(app, SearchGlActivity.class)
                .putExtra("latitude", 55.755).putExtra("longitude", 37.62)).setup().get();
        ScreenSupport.moveTo(app, 55.75, 37.6005);
        // left runs 4, 3, 2, 1, 0, -1: six generations in all. The first five each show a
        // countdown toast, and the sixth shows none.
        for (int left = 4; left >= -1; left--) {
            shadowOf(screen).clickMenuItem(R.id.menu_directions);
            idleFor(300);
            // The destination is picked only on the first pass; the drawer keeps the points for
            // the later passes.
            if (left == 4) { // from my location to the centre of the map, kept for the next routes
                click(R.id.get_directions_drawer_to, 500);
                tapRow((RecyclerView) screen.findViewById(R.id.get_directions_drawer_rv), 1);
            }
            click(R.id.get_directions_drawer_generate, 300);
            // "try" is singular only for 1, so 0 reads "tries".
            String tries = "You have " + left + (left == 1 ? " try left" : " tries left");
            // No toast is awaited on the sixth pass, left -1, since it opens the offer instead.
            if (left >= 0) {
                ScreenSupport.waitFor(() -> tries.equals(ShadowToast.getTextOfLatestToast()));
            }
        }
        // Nothing newer was shown after the fifth route, so the latest toast is still the 0 count.
        assertEquals("You have 0 tries left", ShadowToast.getTextOfLatestToast());
        // ProFragment must have opened with its position argument set to 1.
        assertEquals(1, screen.getSupportFragmentManager().findFragmentByTag("ProFragment").getArguments().getInt("position"));
    }
}
