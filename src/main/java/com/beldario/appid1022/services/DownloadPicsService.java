/*
 * Downloads preview pictures for the server ids in the "server_ids" extra. The downloads run one
 * after another on the IntentService thread and go into pics/<appId>/ under the folder Helper
 * reports, each saved as <id>.jpg. Ids whose file already exists are skipped, so running it again
 * with the same list fetches only what is still missing. A .nomedia file is placed in the folder
 * before any download starts. One failed picture does not stop the others.
 */
package com.beldario.appid1022.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import okio.BufferedSink;
import okio.Okio;

import com.beldario.appid1022.helper.Helper;
import com.beldario.appid1022.helper.Settings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 *
 * Здесь скачиваем те картинки, которых нет в папке с изображениями
 */
public class DownloadPicsService extends IntentService {
    public DownloadPicsService() {
        super("DownloadPicsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("DownloadPicsService", "onHandleIntent");
        // Without an intent there is no list of ids, so nothing is done.
        if(intent == null){
            return;
        }

        // Callers must supply this extra, because the loop below reads its size and contents
        // directly.
        ArrayList<String> missingPicIds = intent.getStringArrayListExtra("server_ids");

        OkHttpClient okHttpClient = new OkHttpClient();
        String appId = new Settings().getAppId(this);
        final File picsFolder = new File(new Helper(this).getMobotexFolder() + "pics/" + appId + "/");
        if (!picsFolder.exists()) {
            picsFolder.mkdirs();
        }
        // By Android convention, a .nomedia file stops the media scanner from listing the folder's
        // pictures in galleries.
        addNoMediaFile(appId);

        Log.d("DownloadPicsService", "Start download: " + missingPicIds.size());
        for (String missingPicId : missingPicIds) {
            // Id "42", for example, maps to 42.jpg in the app's pics folder.
            File outFile = new File(picsFolder, missingPicId + ".jpg");
            try{
                if (!outFile.exists()) {
                    // Only the 204x204 preview of each picture is requested.
                    String url = "http://files.mapdata.example/files/jsonsGuidePreview/" + appId + "/pics/" + missingPicId + "/204x204.jpg";

                    Request newRequest = new Request.Builder()
                            .url(url)
                            .build();

                    // execute blocks until the reply arrives. This is acceptable because
                    // onHandleIntent runs on a worker thread.
                    Response response = okHttpClient.newCall(newRequest).execute();
                    // An error reply is no picture: nothing is stored, so it is asked for again next time.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        continue;
                    }
                    // The body is streamed straight into the file, so a picture is never held in
                    // memory as a whole.
                    BufferedSink sink = Okio.buffer(Okio.sink(outFile));
                    try {
                        sink.writeAll(response.body().source());
                    } finally {
                        sink.close();
                        response.body().close();
                    }
                }
            }catch (Exception ex){
                // Appending "" turns a null message into the text "null", so Log.d always gets a
                // string.
                Log.d("DownloadPicsService", ex.getMessage() + "");
                // a broken transfer leaves no picture, so it is asked for again next time; the others go on
                //noinspection ResultOfMethodCallIgnored
                outFile.delete();
            }

        }

        Log.d("DownloadPicsService", "End download");
    }

    /**
     * Creates an empty .nomedia file in pics/<appId>/ only if it does not exist yet. A write
     * failure is logged and downloading continues.
     */
    private void addNoMediaFile(String appId) {
        Log.d("DownloadPicsService", "addNoMediaFile");
        String filename = ".nomedia";
        File nomediaFile = new File(new Helper(this).getMobotexFolder() + "pics/" + appId + "/" + filename);
        if (!nomediaFile.exists()) {
            Log.d("DownloadPicsService", "Nomedia file NOT exist");
            try {
                FileOutputStream fos = new FileOutputStream(nomediaFile);
                // The file is zero bytes long; only its presence matters.
                byte[] buffer = new byte[]{};
                fos.write(buffer);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                Log.e("DownloadPicsService", "File write failed: " + e.toString());
            }
        }
    }
}
