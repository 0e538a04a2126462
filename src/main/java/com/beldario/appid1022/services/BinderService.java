/*
 * Downloads two relation lists and the app's config as JSON and writes each one to the app's
 * private files directory under a fixed name. onHandleIntent builds each URL from the device
 * language or the app id and passes it to downloadFile. downloadFile enqueues an asynchronous
 * OkHttp call and returns at once, so the three downloads run at the same time and can finish
 * after onHandleIntent has returned. A successful body replaces any earlier file of the same name.
 * A failed or non-2xx reply leaves the earlier file in place.
 */
package com.beldario.appid1022.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1022.helper.Settings;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/*Скачиваем relations и config и сохраняем их в папку файлов приложения*/
public class BinderService extends IntentService {
    private final String tag = "BinderService";

    public BinderService() {
        super("BinderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The two-letter language code of the default locale, such as "en", selects the language
        // of the returned list.
        String url = "http://files.mapdata.example/appsRelations/api/getList/module/35561/v/1/?lang=" + Locale.getDefault().getLanguage();
        downloadFile(url, "relations.json");

        url = "http://api.files.mapdata.example/api.php?action=getRelation&relationVersion=3&lang=" + Locale.getDefault().getLanguage();
        downloadFile(url, "relations2.json");

        String appId = new Settings().getAppId(this);
        url = "http://files.mapdata.example/api/GetDetailsJ?appId=" + appId + "&v=2";
        // The config file name includes the app id, so an id of 7 gives config2_7.json, the same
        // name ConfigService writes.
        downloadFile(url, "config2_" + appId + ".json");
    }

    private void downloadFile(String url, final String fileName) {
        Log.d(tag, "url: " + url);
        // Each call gets a new client, so the 20-second connect timeout set below applies only to
        // this one request.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        // enqueue does not block. The callbacks run on an OkHttp thread, not on the service's
        // worker thread.
        okHttpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Request failedRequest, IOException e) {
                        // A network failure is only logged, and any earlier copy of the file stays
                        // unchanged.
                        Log.e(tag, "Can't download file");
                    }

                    @Override
                    public void onResponse(Response r) throws IOException {
                        if (r.isSuccessful()) {
                            // string() reads the whole body into memory and closes it, so no
                            // separate close is needed on this branch.
                            String data = r.body().string();
                            String path = BinderService.this.getFilesDir().getAbsolutePath() + "/" + fileName;
                            try {
                                File file = new File(path);
                                FileUtils.writeStringToFile(file, data);
                            } catch (IOException e) {
                                // okhttp calls back on its own thread: the toast is shown from the main thread
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(BinderService.this, "Can't write to files directory", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            // A non-2xx reply writes nothing. Its body is closed so the connection
                            // is released.
                            r.body().close();
                        }
                    }
                });
    }
}
