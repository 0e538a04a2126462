/*
 * Drives NewMapOrDbService the way an alarm would start it, answers its menu request from the
 * rule's MockWebServer, and checks which update notification it posts. The helper run queues one
 * menu reply naming a map build and a database build, starts the service with the
 * show_notifications extra, and waits until the service stops itself. posted then picks the
 * notification on channel_new out of everything posted. setUp stores a database hash. The tests
 * call run one after another, so the reply queued for a run is the one that run takes.
 */
package com.beldario.appid1022.notifications;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beldario.appid1022.LocalServer;
import com.beldario.appid1022.R;
import com.beldario.appid1022.helper.Helper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.Prefs;
import com.beldario.appid1022.preferences.SettingsActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.beldario.appid1022.TestWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewMapOrDbServiceTest {

    @Rule
    public final LocalServer local = new LocalServer();
    private final MockWebServer server = local.server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyPreferencesManager prefs = new MyPreferencesManager(app);

    @Before
    public void setUp() throws Exception {
        prefs.saveStringPreferences("sqlite_hash_1022", "a1b2"); // a database is installed
    }

    @Test
    public void storesTheMenuAndNotifiesANewMap() throws Exception {
        prefs.saveStringPreferences("offline_map_name", "city.zip");
        // The stored map name city.zip and this file under city-gh are written together, so the
        // first run has an installed map whose build the server's menu is compared with.
        FileUtils.writeStringToFile(new File(new Helper(app).getMobotexFolder() + "city-gh/city.map"), "map", "UTF-8");
        run("100", "5", true); // the installed map and database are the server's builds
        assertEquals("GET http://api.mt.offlinemaps.example/api.php?action=getMainMenuV2&lang=en&appId=1022 HTTP/1.1",
                server.takeRequest(30, TimeUnit.SECONDS).getRequestLine());
        // The first run stores the server's map date 100. The second run's 200 differs from it,
        // and that difference is what the test expects to raise the new-map notification.
        assertEquals("100", Prefs.getMapDateFromServer("1022"));
        // Same build as stored, so nothing is posted on channel_new. Any foreground notification
        // on channel_info is skipped by posted.
        assertNull(posted());

        run("200", "5", true);
        Notification shown = posted();
        assertEquals(app.getString(R.string.new_offline_map_is_available), shown.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification must open SettingsActivity with is_from_service set to true.
        // SettingsActivityTest checks what that extra leads to.
        Intent settings = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("is_from_service", false));
    }

    @Test
    public void noNotificationWhenSwitchedOffOrOffline() throws Exception {
        // None of the next three runs may post on channel_new: database date 5 with notifications
        // on, date 6 with them off, and a run while offline.
        run("", "5", true);
        run("", "6", false);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the offline run is given null so no reply is queued. A request
        // count of 2 then shows the service sent no request while offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        run(null, null, true);
        assertEquals(2, server.getRequestCount());
        assertNull(posted());

        // With the network back, the same date 6 that the switched-off run saw now gives the
        // new-database notification. So a run with show_notifications false does not use up the
        // update.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        run("", "6", true);
        assertEquals(app.getString(R.string.new_version_db_is_available),
                posted().extras.getString(Notification.EXTRA_TITLE));
    }

    /** The update notification (the foreground one has channel_info). */
    private Notification posted() {
        // Looks at every notification posted in this test and returns the first one on
        // channel_new, or null when there is none.
        for (Notification shown : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (shown.getChannelId().equals("channel_new")) {
                return shown;
            }
        }
        return null;
    }

    /** Starts the service as AlarmReceiver does, the menu naming these builds, and waits for its end. */
    private void run(String mapDate, String dbDate, boolean show) throws Exception {
        // A null map date queues no reply, for a run expected to send no request. Otherwise the
        // body is the menu JSON carrying both build keys for app 1022.
        if (mapDate != null) {
            server.enqueue(new MockResponse().setBody(
                    "{\"map_build_date_v3_server_1022\":\"" + mapDate + "\",\"db_build_date_server_1022\":\"" + dbDate + "\"}"));
        }
        Intent intent = new Intent(app, NewMapOrDbService.class).putExtra("show_notifications", show);
        NewMapOrDbService service = Robolectric.buildService(NewMapOrDbService.class, intent)
                .create().startCommand(0, 1).get();
        // The service ends with stopSelf, which the shadow records. Waiting on it lets the next
        // run or assertion see the finished state.
        waitFor(() -> shadowOf(service).isStoppedBySelf(), "the service's end");
    }
}
