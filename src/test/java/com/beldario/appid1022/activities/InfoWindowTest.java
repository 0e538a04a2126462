/*
 * Drives the map screen's info window end to end against the local server. setUp persists the
 * language and writes a places database holding server id 42; each test then starts
 * SearchGlActivity, opens place 42 and checks what the window asks for, shows and keeps. The
 * LocalServer rule wraps setUp, so the server and proxy are ready before anything starts. window()
 * finds the fragment by its tag and text() reads a TextView; both are used after nearly every
 * step.
 */
package com.beldario.appid1022.activities;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beldario.appid1022.LocalServer;
import com.beldario.appid1022.R;
import com.beldario.appid1022.database.UserTable;
import com.beldario.appid1022.fragment.InfoWindowFragment;
import com.beldario.appid1022.helper.MyPreferencesManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.beldario.appid1022.TestWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoWindowTest {

    /**
     * The exact request line the window must send: id 42 is the marker row written in setUp, and
     * lang=de is the language saved there.
     */
    private static final String ASKED = "GET http://api.mt.offlinemaps.example/api.php?action=getMarkerInfo&appId=1022&id=42&lang=de HTTP/1.1";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final LocalServer local = new LocalServer();
    private final MockWebServer server = local.server;

    @Before
    public void setUp() throws Exception {
        // Saved before any activity starts, so the request carries de rather than the device
        // language.
        new MyPreferencesManager(app).saveStringPreferences("user_lang_pref", "de");
        // The places database, where the catalog finds the place it opens by server id.
        File places = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName() + "/patch.1." + app.getPackageName() + ".obb");
        // openOrCreateDatabase needs the OBB directory, which may not exist yet on the test's
        // external storage.
        places.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(places, null);
        db.execSQL("CREATE TABLE markers (latitude FLOAT, longitude FLOAT, name, server_id INTEGER, map_id INTEGER, ratingPlus, lang, icon_url)");
        // The one place row, server id 42 named Old Mill, which openPlace("42") resolves.
        db.execSQL("INSERT INTO markers VALUES (55.75, 37.61, 'Old Mill', 42, 1, 0, 'de', '')");
        db.setVersion(1);
        db.close();
    }

    /** Job 3: open, ask in the persisted language, fill from the reply, rename (647), back closes. */
    @Test
    public void opensAsksFillsRenamesAndCloses() throws Exception {
        ContentValues saved = new ContentValues();
        saved.put("server_id", 42);
        saved.put("name", "Old Mill");
        saved.put("latitude", 55.75);
        saved.put("longitude", 37.61);
        UserTable users = new UserTable(app);
        // A saved row with the same server id, so the rename at the end has a row in the user
        // table to change.
        users.insert(saved);
        users.closeDatabase();
        // Queued before the screen starts, so the first request the window makes gets this reply.
        server.enqueue(new MockResponse().setBody("{\"text\": \"Built in 1820\", \"pics\": []}"));
        SearchGlActivity map = start().get();
        assertEquals("closed at start", View.GONE, window(map).getView().getVisibility());

        map.openPlace("42");
        InfoWindowFragment window = window(map);
        // The loading state is checked right after openPlace with no idling, before any reply can
        // arrive.
        assertEquals(InfoWindowFragment.STATE_LOADING, window.getState());
        assertEquals(View.VISIBLE, window.getView().getVisibility());
        assertEquals(ASKED, server.takeRequest(30, TimeUnit.SECONDS).getRequestLine());
        // The reply arrives on the server's thread, so the state is polled rather than asserted at
        // once.
        waitFor(() -> window.getState() == InfoWindowFragment.STATE_OPEN, "the window to open");
        // The description sits in a pager page outside the fragment's own view, hence the lookup
        // from the root view.
        assertEquals("Built in 1820", text(window.getView().getRootView(), R.id.infowindow_fragment_pager_tv));
        assertEquals("Old Mill", text(window.getView(), R.id.infowindow_fragment_title));

        // A long click on the title starts the editor for result with request code 647. The editor
        // is built from that same intent, and its result is handed back with receiveResult, which
        // matches the started intent.
        window.getView().findViewById(R.id.infowindow_fragment_title).performLongClick();
        ShadowActivity.IntentForResult edit = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(647, edit.requestCode);
        EditPointActivity editor = Robolectric.buildActivity(EditPointActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.edit_point_name)).setText("Water Mill");
        editor.findViewById(R.id.edit_point_save).performClick();
        shadowOf(map).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        users = new UserTable(app);
        // The new name reaches the user table row with server id 42 as well as the window's title.
        assertEquals("Water Mill", users.select(new String[]{"name"}, "server_id=?", new String[]{"42"}).get(0).get("name"));
        users.closeDatabase();
        assertEquals("Water Mill", text(window.getView(), R.id.infowindow_fragment_title));

        // Back closes the window first and leaves the activity running.
        map.onBackPressed();
        assertEquals(InfoWindowFragment.STATE_HIDDEN, window.getState());
        assertEquals(View.GONE, window.getView().getVisibility());
        assertFalse(map.isFinishing());
    }

    /** Job 3: without internet the screen says so and the window stops loading; nothing is asked. */
    @Test
    public void withoutInternetTheScreenSaysSo() {
        SearchGlActivity map = start().get();
        // The network is removed only after start, so the screen opened online and only openPlace
        // finds no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        map.openPlace("42");
        idle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // The window moves on to the open state even though no description came.
        assertEquals(InfoWindowFragment.STATE_OPEN, window(map).getState());
        assertEquals(0, server.getRequestCount());
    }

    /** Job 3: a rotation reopens the open window with its marker. */
    @Test
    public void rotationRestoresAnOpenWindow() throws Exception {
        ActivityController<SearchGlActivity> controller = start();
        controller.get().openPlace("42");
        assertEquals(ASKED, server.takeRequest(30, TimeUnit.SECONDS).getRequestLine());

        // recreate destroys the activity and builds a new one, as a rotation does; one second of
        // looper time lets the restored fragment reopen.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        InfoWindowFragment window = window(controller.get());
        assertEquals("42", window.getMarker().getServerId());
        // Either state is accepted; only the marker, the title and the repeated request are
        // pinned.
        assertTrue(window.getState() == InfoWindowFragment.STATE_LOADING || window.getState() == InfoWindowFragment.STATE_OPEN);
        assertEquals("Old Mill", text(window.getView(), R.id.infowindow_fragment_title));
        // A second identical request shows the restored window asked again for its place.
        assertEquals(ASKED, server.takeRequest(30, TimeUnit.SECONDS).getRequestLine());
    }

    private ActivityController<SearchGlActivity> start() {
        return Robolectric.buildActivity(SearchGlActivity.class, new Intent(app, SearchGlActivity.class)).setup();
    }

    private static InfoWindowFragment window(SearchGlActivity map) {
        return (InfoWindowFragment) map.getSupportFragmentManager().findFragmentByTag("InfoWindowActivity");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
