/*
 * Starts each service with Robolectric, answers its requests from the rule's MockWebServer, and
 * checks the files the replies leave behind. The services write in reply callbacks off the test
 * thread, so assertFile and assertToast wait on a condition rather than checking once. A directory
 * made at a file's path makes writing there fail, and the services report that failure with a
 * toast.
 */
package com.beldario.appid1022.services;

import android.app.Application;
import android.content.Intent;

import com.beldario.appid1022.LocalServer;
import com.beldario.appid1022.helper.Helper;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static com.beldario.appid1022.TestWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ConfigService, BinderService and DownloadPicsService, which store server replies as files. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The config address that both ConfigService and BinderService request. Comparing whole
     * request lines with it shows the full address reaches the mock server.
     */
    private static final String CONFIG = "http://files.mapdata.example/api/GetDetailsJ?appId=1022&v=2";
    @Rule
    public final LocalServer local = new LocalServer();
    private final MockWebServer server = local.server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void configServiceWritesTheReplyInTheForegroundAndNothingOnAFailedReply() throws Exception {
        File config = new File(app.getFilesDir(), "config2_1022.json");
        // A 500 reply comes first, so the first start must leave no config file.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
        ConfigService service = Robolectric.buildService(ConfigService.class, new Intent(app, ConfigService.class))
                .create().startCommand(0, 1).get();
        // Checked right after startCommand and before any reply arrives, so the channel_info
        // notification is posted by starting the service itself.
        assertEquals("channel_info", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals("GET " + CONFIG + " HTTP/1.1", server.takeRequest(30, TimeUnit.SECONDS).getRequestLine());
        // The service shows no end of its reply (it stops before okhttp's callback); okhttp names
        // the thread running a call "OkHttp <url>" until the callback returned.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("OkHttp " + CONFIG)),
                "the failed reply's callback");
        assertFalse(config.exists());

        config.mkdirs(); // a file that cannot be written is told on the screen
        server.enqueue(new MockResponse().setBody("{}"));
        // This start's reply is consumed by the service. The test only waits for the toast that
        // the blocked write raises.
        Robolectric.buildService(ConfigService.class, new Intent(app, ConfigService.class)).create().startCommand(0, 1);
        assertToast();
        // Deleting the directory lets the third start write the file. The test then waits until
        // the file's contents equal that reply's body.
        config.delete();
        server.enqueue(new MockResponse().setBody("{\"is_show_ads\":\"1\"}"));
        Robolectric.buildService(ConfigService.class, new Intent(app, ConfigService.class)).create().startCommand(0, 1);
        assertFile("{\"is_show_ads\":\"1\"}", config);
    }

    @Test
    public void binderServiceWritesEachFileFromItsAddress() throws Exception {
        new File(app.getFilesDir(), "relations.json").mkdirs(); // cannot be written: told on the screen
        // A dispatcher replaces the queue, so every request gets an answer in whatever order it
        // arrives, and each file shows which address it came from.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(request.getRequestLine()); // names the address it answers
            }
        });
        Robolectric.buildService(BinderService.class, new Intent(app, BinderService.class)).create().startCommand(0, 1);

        // One failed write, to the blocked relations.json, gives the toast, while the two checked
        // files are still written.
        assertToast();
        assertFile("GET http://api.files.mapdata.example/api.php?action=getRelation&relationVersion=3&lang=en HTTP/1.1",
                new File(app.getFilesDir(), "relations2.json"));
        assertFile("GET " + CONFIG + " HTTP/1.1", new File(app.getFilesDir(), "config2_1022.json"));
    }

    @Test
    public void downloadPicsServiceStoresOnlyMissingPicturesAndNoFailedReply() throws Exception {
        // 8.jpg exists beforehand. The queued replies are for 7, 9, 10 and 11 in that order,
        // because 8 must never be requested.
        File pics = new File(new Helper(app).getMobotexFolder() + "pics/1022/");
        FileUtils.writeStringToFile(new File(pics, "8.jpg"), "kept", "UTF-8");
        server.enqueue(new MockResponse().setBody("jpeg 7"));
        // The 404 for 9 must not be saved, and the disconnect in the middle of the body for 10
        // must leave no partial file.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        server.enqueue(new MockResponse().setBody("jpeg 10").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        server.enqueue(new MockResponse().setBody("jpeg 11"));
        Intent intent = new Intent(app, DownloadPicsService.class)
                .putStringArrayListExtra("server_ids", new ArrayList<>(Arrays.asList("7", "8", "9", "10", "11")));
        DownloadPicsService service = Robolectric.buildService(DownloadPicsService.class, intent)
                .create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf(), "the service's end");

        for (String id : new String[]{"7", "9", "10", "11"}) {
            assertEquals("GET http://files.mapdata.example/files/jsonsGuidePreview/1022/pics/" + id + "/204x204.jpg HTTP/1.1",
                    server.takeRequest(30, TimeUnit.SECONDS).getRequestLine());
        }
        // Four requests in all proves that 8 was skipped, not fetched and discarded.
        assertEquals(4, server.getRequestCount());
        assertEquals("jpeg 7", FileUtils.readFileToString(new File(pics, "7.jpg"), "UTF-8"));
        assertEquals("kept", FileUtils.readFileToString(new File(pics, "8.jpg"), "UTF-8"));
        assertFalse(new File(pics, "9.jpg").exists());
        assertFalse(new File(pics, "10.jpg").exists()); // a broken transfer is asked for again next time
        assertEquals("jpeg 11", FileUtils.readFileToString(new File(pics, "11.jpg"), "UTF-8"));
        // The service also leaves a .nomedia file in the pictures folder.
        assertTrue(new File(pics, ".nomedia").exists());
    }

    private static void assertToast() throws Exception {
        // The toast text is compared as a literal English string, so this relies on the default
        // locale.
        waitFor(() -> "Can't write to files directory".equals(ShadowToast.getTextOfLatestToast()), "the toast");
    }

    /** Waits for the file the service's background reply writes to hold the expected text. */
    private static void assertFile(String expected, File file) throws Exception {
        // exists is checked first because reading a missing file throws. The condition is waited
        // on until the contents match.
        waitFor(() -> file.exists() && expected.equals(FileUtils.readFileToString(file, "UTF-8")), file.getName() + ": " + expected);
    }
}
