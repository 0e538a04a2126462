/*
 * Checks how SearchGlActivity starts under the LocalServer rule. It covers the layout and a map
 * centred from the intent extras, a single install registration across two starts, the menu
 * fetched by NewMapOrDbService feeding the download bar, and toolbar items opening the city and
 * region screens. Started services are run by hand with Robolectric.buildService, and the menu is
 * read back only after a pause and resume.
 */
package com.beldario.appid1022.activities;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.widget.TextView;

import com.beldario.appid1022.LocalServer;
import com.beldario.appid1022.R;
import com.beldario.appid1022.TestWait;
import com.beldario.appid1022.binder_module.NewBindActivity;
import com.beldario.appid1022.binder_module.RegionBindActivity;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.Prefs;
import com.beldario.appid1022.notifications.NewMapOrDbService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    @Rule
    public final LocalServer local = new LocalServer();

    /** Job 1: controls laid out and wired, the map centred on the intent's point, the install registered once. */
    @Test
    public void opensAtTheIntentPointAndRegistersTheInstallOnce() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SearchGlActivity.class).putExtra("latitude", 55.75)
                .putExtra("longitude", 37.61).putExtra("zoom", 12).putExtra("label", "Cafe");
        SearchGlActivity map = Robolectric.buildActivity(SearchGlActivity.class, intent).setup().get();

        assertSame(map.mapSurface, map.viewHolder.mapContainer.getChildAt(0));
        assertTrue(map.viewHolder.plus.isShown() && map.viewHolder.myPosition.isShown() && map.viewHolder.compass.isShown());
        MapPosition position = map.openGlMap.getMapPosition();
        assertEquals(55.75, position.getLatitude(), 1e-6);
        assertEquals(37.61, position.getLongitude(), 1e-6);
        assertEquals(12, position.getZoomLevel());
        // One click on plus raises the zoom level by one, from 12 to 13.
        map.viewHolder.plus.performClick();
        assertEquals(13, map.openGlMap.getMapPosition().getZoomLevel());

        String uuid = Prefs.getUUID();
        assertFalse(uuid.isEmpty());
        // A second start with no extras must reuse the saved UUID and log no second install
        // registration; the count runs over the logs of both starts.
        Robolectric.buildActivity(SearchGlActivity.class, new Intent(app, SearchGlActivity.class)).setup();
        assertEquals(uuid, Prefs.getUUID());
        assertEquals(1, ShadowLog.getLogsForTag("MapSessionManager").stream()
                .filter(log -> log.msg.equals("registerInstall, appId: 1022")).count());
    }

    /** Job 1: the screen fetches the menu when it opens; the download bar then offers the menu's map. */
    @Test
    public void opensWithTheMenusOfflineMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Queued before the screen starts. 52428800 bytes is 50 × 1048576, shown later as 50.00
        // Mb.
        local.server.enqueue(new MockResponse().setBody("{\"offline_map_name\":\"city.zip\",\"offline_map_url\":"
                + "\"http://files.mapdata.example/maps/city.zip\",\"offline_map_file_size_v3\":\"52428800\"}"));
        // Granted up front so the download button enqueues directly instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SearchGlActivity> screen = Robolectric.buildActivity(SearchGlActivity.class,
                new Intent(app, SearchGlActivity.class)).setup();
        // Started services come back in order; intents with no component are skipped until the
        // refresh service's own intent appears.
        Intent refresh = shadowOf(app).getNextStartedService();
        while (refresh.getComponent() == null) { // the billing stand-in's bind comes first
            refresh = shadowOf(app).getNextStartedService();
        }
        assertEquals(NewMapOrDbService.class.getName(), refresh.getComponent().getClassName());
        // Robolectric does not run started services, so the service is built from the same intent
        // and given start id 1.
        NewMapOrDbService service = Robolectric.buildService(NewMapOrDbService.class, refresh).create().startCommand(0, 1).get();
        // The service stops itself once it is done with the reply, which marks the menu as
        // fetched.
        TestWait.waitFor(() -> shadowOf(service).isStoppedBySelf(), "the menu");

        // Pause and resume make the screen read the newly stored menu into its download bar.
        screen.pause().resume();
        assertEquals("50.00 Mb", ((TextView) screen.get().findViewById(R.id.open_gl_download_info)).getText().toString());
        screen.get().downloadButton.performClick();
        // The enqueued download's id is read from preferences; the requested address is the menu's
        // address with -v3 before .zip.
        long id = new MyPreferencesManager(app).loadLongPreferences("download_helper_enqueue_vector");
        assertEquals("http://files.mapdata.example/maps/city-v3.zip",
                shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id)).getUri().toString());
    }

    /** Job 5: the toolbar menu opens the other cities and the regions. */
    @Test
    public void menuOpensOtherCitiesAndRegions() {
        SearchGlActivity map = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        // Each menu item starts its screen directly; getNextStartedActivity consumes the intents
        // in order.
        shadowOf(map).clickMenuItem(R.id.menu_cities);
        assertEquals(NewBindActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        shadowOf(map).clickMenuItem(R.id.menu_regions);
        assertEquals(RegionBindActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }
}
