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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ConfigService, BinderService and DownloadPicsService, which store server replies as files. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static final String CONFIG = "http://files.mapdata.example/api/GetDetailsJ?appId=1022&v=2";
    @Rule
    public final LocalServer local = new LocalServer();
    private final MockWebServer server = local.server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void configServiceWritesTheReplyInTheForegroundAndNothingOnAFailedReply() throws Exception {
        File config = new File(app.getFilesDir(), "config2_1022.json");
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
        ConfigService service = Robolectric.buildService(ConfigService.class, new Intent(app, ConfigService.class))
                .create().startCommand(0, 1).get();
        assertEquals("channel_info", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals("GET " + CONFIG + " HTTP/1.1", server.takeRequest().getRequestLine());
        Thread.sleep(300);
        assertFalse(config.exists());

        server.enqueue(new MockResponse().setBody("{\"is_show_ads\":\"1\"}"));
        Robolectric.buildService(ConfigService.class, new Intent(app, ConfigService.class)).create().startCommand(0, 1);
        assertEquals("{\"is_show_ads\":\"1\"}", read(config));
    }

    @Test
    public void binderServiceWritesEachFileFromItsAddress() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(request.getRequestLine()); // names the address it answers
            }
        });
        Robolectric.buildService(BinderService.class, new Intent(app, BinderService.class)).create().startCommand(0, 1);

        assertEquals("GET http://files.mapdata.example/appsRelations/api/getList/module/35561/v/1/?lang=en HTTP/1.1",
                read(new File(app.getFilesDir(), "relations.json")));
        assertEquals("GET http://api.files.mapdata.example/api.php?action=getRelation&relationVersion=3&lang=en HTTP/1.1",
                read(new File(app.getFilesDir(), "relations2.json")));
        assertEquals("GET " + CONFIG + " HTTP/1.1", read(new File(app.getFilesDir(), "config2_1022.json")));
    }

    @Test
    public void downloadPicsServiceStoresOnlyMissingPicturesAndNoFailedReply() throws Exception {
        File pics = new File(new Helper(app).getMobotexFolder() + "pics/1022/");
        FileUtils.writeStringToFile(new File(pics, "8.jpg"), "kept", "UTF-8");
        server.enqueue(new MockResponse().setBody("jpeg 7"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        server.enqueue(new MockResponse().setBody("jpeg 10"));
        Intent intent = new Intent(app, DownloadPicsService.class)
                .putStringArrayListExtra("server_ids", new ArrayList<>(Arrays.asList("7", "8", "9", "10")));
        DownloadPicsService service = Robolectric.buildService(DownloadPicsService.class, intent)
                .create().startCommand(0, 1).get();
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }

        for (String id : new String[]{"7", "9", "10"}) {
            assertEquals("GET http://files.mapdata.example/files/jsonsGuidePreview/1022/pics/" + id + "/204x204.jpg HTTP/1.1",
                    server.takeRequest().getRequestLine());
        }
        assertEquals(3, server.getRequestCount());
        assertEquals("jpeg 7", FileUtils.readFileToString(new File(pics, "7.jpg"), "UTF-8"));
        assertEquals("kept", FileUtils.readFileToString(new File(pics, "8.jpg"), "UTF-8"));
        assertFalse(new File(pics, "9.jpg").exists());
        assertEquals("jpeg 10", FileUtils.readFileToString(new File(pics, "10.jpg"), "UTF-8"));
        assertTrue(new File(pics, ".nomedia").exists());
    }

    /** Waits for the file the service's background reply writes. */
    private static String read(File file) throws Exception {
        for (int i = 0; i < 300 && file.length() == 0; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(20);
        return FileUtils.readFileToString(file, "UTF-8");
    }
}
