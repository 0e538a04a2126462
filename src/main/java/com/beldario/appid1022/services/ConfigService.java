/*
 * Fetches only the app's config JSON and saves it as config2_<appId>.json in the private files
 * directory, the same file BinderService writes. onCreate makes the service a foreground service
 * on API 26 and later. onHandleIntent then builds the URL from the app id and hands it to
 * downloadFile, which enqueues an asynchronous OkHttp call. The file is written in the callback on
 * an OkHttp thread, which can happen after onHandleIntent has returned.
 */
package com.beldario.appid1022.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1022.R;
import com.beldario.appid1022.activities.SplashActivity;
import com.beldario.appid1022.helper.NotificationHelper;
import com.beldario.appid1022.helper.Settings;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class ConfigService extends IntentService {

    private final String tag = "ConfigService";
    private NotificationHelper notificationHelper;

    public ConfigService() {
        // The string passed here only names the worker thread. It has no link to the BinderService
        // class.
        super("BinderService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(tag, "onCreate");
        notificationHelper = new NotificationHelper(ConfigService.this);
        // On API 26 and later the service runs in the foreground under notification id 2. On
        // earlier versions no notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(this, SplashActivity.class);
            String startTitle = this.getString(R.string.app_name);
            String startMessage = "";
            // The notification uses the "channel_info" channel with minimum importance and an
            // empty message, so it shows only the app name. Tapping it opens SplashActivity.
            Notification notification = notificationHelper.getNotification(startTitle, startMessage, intent, "channel_info", "Info", NotificationManager.IMPORTANCE_MIN);
            startForeground(2, notification);
        }
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(tag, "onHandleIntent");
        String appId = new Settings().getAppId(this);
        String url = "http://files.mapdata.example/api/GetDetailsJ?appId=" + appId + "&v=2";
        downloadFile(url, "config2_" + appId + ".json");
    }

    private void downloadFile(String url, final String fileName) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        // The connect timeout here is 15 seconds, where BinderService uses 20.
        okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
        okHttpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Request failedRequest, IOException e) {
                    }

                    @Override
                    public void onResponse(Response r) throws IOException {
                        if (r.isSuccessful()) {
                            // string() reads the whole body into memory and closes it.
                            String data = r.body().string();
                            String path = ConfigService.this.getFilesDir().getAbsolutePath() + "/" + fileName;
                            try {
                                File file = new File(path);
                                // writeStringToFile replaces the whole file, so a successful
                                // download always leaves exactly the newest config.
                                FileUtils.writeStringToFile(file, data);
                            } catch (IOException e) {
                                // okhttp calls back on its own thread: the toast is shown from the main thread
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ConfigService.this, "Can't write to files directory", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            // A non-2xx reply writes nothing. Its body is closed to free the
                            // connection.
                            r.body().close();
                        }
                    }
                });
    }
}
