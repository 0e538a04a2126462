/*
 * Launches the splash screen with different local data, server reachability and incoming links,
 * and checks what it starts next. launch() builds the splash and waits until it finishes, which
 * happens after its server check. assertOnce() checks the next started service or activity and
 * that no second one follows. makeMapReady() puts a stored hash, a map file and a places database
 * where the app looks, which moves the splash from the start screen to the map screen and from
 * ConfigService to NewMapOrDbService.
 */
package com.beldario.appid1022.activities;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.beldario.appid1022.LocalServer;
import com.beldario.appid1022.expansion.ApkExpansionLoader;
import com.beldario.appid1022.helper.Helper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.notifications.NewMapOrDbService;
import com.beldario.appid1022.services.ConfigService;
import com.beldario.appid1022.start.StartActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.beldario.appid1022.TestWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public final LocalServer local = new LocalServer();
    /**
     * The rule's server; shutting it down makes the splash's server check fail at once.
     */
    private final MockWebServer server = local.server;
    private Application app;
    private org.robolectric.shadows.ShadowApplication shadowApp;
    private MyPreferencesManager prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        prefs = new MyPreferencesManager(app);
    }

    @Test
    public void launchRunsInitAppOnceAndRoutesByLocalData() throws Exception {
        server.shutdown(); // unreachable: the connection is refused

        SplashActivity splash = launch(new Intent(app, SplashActivity.class));
        assertTrue(splash.isFinishing());
        // Started services and activities come off the application's queue in order; a second
        // ConfigService would fail assertOnce.
        assertOnce(ConfigService.class, shadowApp.getNextStartedService(), shadowApp.getNextStartedService());
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("is_power_device"));
        // Peek rather than get, so the same intent is still checked by assertOnce below.
        assertTrue(shadowApp.peekNextStartedActivity().getBooleanExtra("is_need_easymap_activity", false));
        assertOnce(StartActivity.class, shadowApp.getNextStartedActivity(), shadowApp.getNextStartedActivity());

        // From here the data is ready, so the same launch goes straight to the map.
        makeMapReady();
        launch(new Intent(app, SplashActivity.class));
        // Peeked so that assertOnce still consumes it; notifications are turned off for this
        // start.
        assertFalse(shadowApp.peekNextStartedService().getBooleanExtra("show_notifications", true));
        // no ConfigService once a hash is stored
        assertOnce(NewMapOrDbService.class, shadowApp.getNextStartedService(), shadowApp.getNextStartedService());
        // Passing null as the second intent skips the check that nothing else was started.
        assertOnce(SearchGlActivity.class, shadowApp.getNextStartedActivity(), null);
    }

    @Test
    public void reachableServerRunsConsentThenInitAppOnce() throws Exception {
        // Answers the splash's menu request with an empty JSON object.
        server.enqueue(new MockResponse().setBody("{}"));

        SplashActivity splash = launch(new Intent(app, SplashActivity.class));
        // Waits up to 30 s for the splash's request, which calls getMainMenuV2.
        assertTrue(server.takeRequest(30, TimeUnit.SECONDS).getRequestLine().contains("getMainMenuV2"));
        assertTrue(splash.isFinishing());
        // the consent stand-in answers UNKNOWN in the EEA: no tailored ads, so no analytics
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("gdpr_can_send_analytics"));
        assertOnce(StartActivity.class, shadowApp.getNextStartedActivity(), shadowApp.getNextStartedActivity());
        assertOnce(ConfigService.class, shadowApp.getNextStartedService(), shadowApp.getNextStartedService());
    }

    @Test
    public void linksOpenTheMapAtTheirPointOrTheStore() throws Exception {
        server.shutdown();
        makeMapReady();
        // The borders cover longitude 37 to 38 and latitude 55 to 56; links inside them open the
        // map.
        prefs.saveStringPreferences("map_border_left", "37");
        prefs.saveStringPreferences("map_border_right", "38");
        prefs.saveStringPreferences("map_border_bottom", "55");
        prefs.saveStringPreferences("map_border_top", "56");
        String[][] links = { // link, then the point, zoom and label the map opens with
                {"geo:55.75,37.61", "55.75,37.61 z0 "},
                {"geo:55.75,37.61?z=12", "55.75,37.61 z12 "},
                {"geo:0,0?q=55.7,37.6", "55.7,37.6 z0 "},
                {"geo:0,0?q=55.7,37.6(Cafe)", "55.7,37.6 z0 Cafe"},
                {"geo:?q=55.75,37.61?z=12", "55.75,37.61 z12 "},
                {"geo:55.1,37.2?q=55.75,37.61(Cafe)&z=14", "55.75,37.61 z14 Cafe"},
                {"geo:55.75,37.61?z=13&q=55.8,37.7", "55.75,37.61 z13 "},
                {"http://maps.google.com/?q=55.75,37.61?z=12", "55.75,37.61 z12 "},
                {"http://mapvendor.example?55.75,37.61", "55.75,37.61 z0 "},
                {"geo:nowhere", "0.0,0.0 z0 "}, // no form: logged, then the usual start
        };
        // For example geo:55.1,37.2?q=55.75,37.61(Cafe)&z=14 opens at the q point, with Cafe from
        // the brackets and zoom 14, while with z before q the geo point is kept.
        for (String[] link : links) {
            launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])).setClass(app, SplashActivity.class));
            Intent map = shadowApp.getNextStartedActivity();
            assertEquals(SearchGlActivity.class.getName(), map.getComponent().getClassName());
            // Missing extras would print -1 or null, so the expected z0 and empty label show that
            // zoom and label are always put, as 0 and an empty string; the link is the failure
            // message.
            assertEquals(link[0], link[1], map.getDoubleExtra("latitude", -1) + "," + map.getDoubleExtra("longitude", -1)
                    + " z" + map.getIntExtra("zoom", -1) + " " + map.getStringExtra("label"));
        }
        // geo:nowhere matches no form, so its text is logged under the SplashActivity tag.
        assertTrue(ShadowLog.getLogsForTag("SplashActivity").stream()
                .anyMatch(log -> log.msg.equals("Template error: nowhere")));

        // 48.85, 2.35 lies outside the borders, so this link opens the store page instead, tagged
        // with utm_term splash.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:48.85,2.35")).setClass(app, SplashActivity.class));
        String store = shadowApp.getNextStartedActivity().getDataString();
        assertTrue(store, store.startsWith("market://details?id=") && store.endsWith("utm_term%3Dsplash"));
    }

    /** Starts the splash and runs the main looper until it finishes (after its server check). */
    private SplashActivity launch(Intent intent) throws Exception {
        // setup() runs create, start and resume; the splash finishes later, after its server
        // check, so waitFor polls until it is finishing.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        waitFor(splash::isFinishing, "the splash to finish");
        return splash;
    }

    /**
     * Checks that first starts the expected class and that next is null, meaning nothing else was
     * queued.
     */
    private static void assertOnce(Class<?> expected, Intent first, Intent next) {
        assertEquals(expected.getName(), first.getComponent().getClassName());
        assertNull(next);
    }

    /** A stored hash, the extracted map and a version 9 places database where the app looks. */
    private void makeMapReady() throws Exception {
        prefs.saveStringPreferences("sqlite_hash_1022", "a1b2");
        prefs.saveStringPreferences("offline_map_name", "city.zip");
        FileUtils.writeStringToFile(new File(new Helper(app).getMobotexFolder() + "city-gh/city.map"), "map", "UTF-8");
        // The loader is subclassed only to reach getObbDBPath, with its status callback left
        // empty.
        File db = new File(new ApkExpansionLoader(app, "1022", prefs) {
            @Override
            public void updateZipStatus(String status) {
            }
        }.getObbDBPath());
        db.getParentFile().mkdirs();
        SQLiteDatabase sqlite = SQLiteDatabase.openOrCreateDatabase(db, null);
        // The places database reports version 9 through this one-row table.
        sqlite.execSQL("CREATE TABLE version (version TEXT)");
        sqlite.execSQL("INSERT INTO version VALUES ('9')");
        sqlite.close();
    }
}
