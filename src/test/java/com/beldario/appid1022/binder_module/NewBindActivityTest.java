/*
 * Robolectric tests for NewBindActivity. Each test queues replies on the mock web server that the
 * LocalServer rule owns. It then launches the screen with launch(), which returns only once the
 * progress spinner is GONE. After that it checks the request line, the expandable list of
 * countries and their cities, the store intent or the toast. Both tests change the default locale,
 * because the lang segment of the request follows it, and tearDown puts it back.
 */
package com.beldario.appid1022.binder_module;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.beldario.appid1022.LocalServer;
import com.beldario.appid1022.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.beldario.appid1022.TestWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewBindActivityTest {

    @Rule
    public final LocalServer local = new LocalServer();
    private final MockWebServer server = local.server;
    /**
     * Captured when the test instance is built, so tearDown can restore the starting default.
     * Without this, a German or Ukrainian default would carry over to later tests in the same JVM.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
    }

    @Test
    public void listsCitiesByCountryInTheDeviceLanguageAndATapOpensTheStore() throws Exception {
        Locale.setDefault(Locale.GERMAN);
        server.enqueue(new MockResponse().setBody("[{\"country_name\":\"DE\",\"country_array\":[{\"name\":\"Berlin\",\"package\":\"a.b\"}]},"
                + "{\"country_name\":\"FR\",\"country_array\":[{\"name\":\"Lyon\",\"package\":\"a.l\"},{\"name\":\"Paris\",\"package\":\"a.p\"}]}]"));
        NewBindActivity binder = launch();
        // With Locale.GERMAN the path carries lang/de. The module and version segments are fixed.
        assertEquals("GET http://mt.catalog.example/appsRelations/api/getlist/lang/de/module/5868/v/2 HTTP/1.1",
                server.takeRequest(30, TimeUnit.SECONDS).getRequestLine());

        ExpandableListView list = (ExpandableListView) binder.findViewById(R.id.new_binder_listview);
        ExpandableListAdapter cities = list.getExpandableListAdapter();
        // Two groups, DE and FR, in the order of the JSON array.
        assertEquals(2, cities.getGroupCount());
        assertEquals("FR", text(cities.getGroupView(1, false, null, list)));
        assertEquals("Paris", text(cities.getChildView(1, 1, false, null, list)));
        list.expandGroup(1);
        // Flat position 3 counts the visible rows: DE, FR, then FR's expanded children Lyon and
        // Paris. DE stays collapsed, so Berlin takes no row and position 3 is Paris.
        list.performItemClick(null, 3, 0); // DE, FR, Lyon, Paris
        // The Paris package a.p becomes the id, and the referrer query is URL-encoded: = as %3D
        // and & as %26.
        assertEquals("market://details?id=a.p&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list",
                shadowOf(binder).getNextStartedActivity().getDataString());
    }

    @Test
    public void networkErrorOrMalformedListShowsItsToastAndHidesTheSpinner() throws Exception {
        Locale.setDefault(new Locale("uk"));
        // Four bodies that fail in different ways: not JSON, an array of strings, country_array as
        // a string, and country_array holding strings instead of objects. Each must end in the
        // same toast.
        String[] malformed = {"<html>busy</html>", "[\"DE\"]", "[{\"country_name\":\"FR\",\"country_array\":\"Paris\"}]",
                "[{\"country_name\":\"FR\",\"country_array\":[\"Paris\"]}]"};
        for (String body : malformed) {
            server.enqueue(new MockResponse().setBody(body));
            launch();
            // The body is the assertion message, so a failure names which body broke the parsing.
            assertEquals(body, "Json error", ShadowToast.getTextOfLatestToast());
        }
        // takeRequest returns the oldest recorded request. Under Ukrainian the path asks for
        // lang/en.
        assertEquals("GET http://mt.catalog.example/appsRelations/api/getlist/lang/en/module/5868/v/2 HTTP/1.1",
                server.takeRequest(30, TimeUnit.SECONDS).getRequestLine());

        // With the server gone the next request cannot connect, which must show the network toast
        // instead of the JSON one.
        server.shutdown();
        launch();
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
    }

    /** Starts the screen and runs the main looper until the spinner is hidden. */
    private static NewBindActivity launch() throws Exception {
        NewBindActivity binder = Robolectric.buildActivity(NewBindActivity.class).setup().get();
        View spinner = binder.findViewById(R.id.new_binder_progress);
        // Both tests rely on the spinner being hidden after success and after every error. A
        // screen that left it showing would make this wait time out.
        waitFor(() -> spinner.getVisibility() == View.GONE, "the spinner to hide");
        return binder;
    }

    private static String text(View item) {
        // Group and child rows share one item layout, so one id reads the label of either kind.
        return ((TextView) item.findViewById(R.id.standart_listview_item_text)).getText().toString();
    }
}
