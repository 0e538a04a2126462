/*
 * Runs on a worker thread as an IntentService: it downloads the center-menu JSON for the current
 * app id and applies it through CenterMenuManager, then checks for map or database updates. A
 * pending map update produces a notification that opens SettingsActivity; otherwise a database
 * notification appears when the installed build date is empty or differs from the server date
 * saved in preferences. The "show_notifications" extra can silence both notifications, and from
 * Android O on the service first runs in the foreground with a minimal notification.
 */
package com.beldario.appid1022.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.beldario.appid1022.R;
import com.beldario.appid1022.activities.SplashActivity;
import com.beldario.appid1022.helper.FlurryUtil;
import com.beldario.appid1022.helper.Helper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.NotificationHelper;
import com.beldario.appid1022.helper.Settings;
import com.beldario.appid1022.preferences.SettingsActivity;
import com.beldario.appid1022.start.CenterMenuManager;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class NewMapOrDbService extends IntentService {

    public NewMapOrDbService() {
        super("NewMapOrDbService");
    }


    CenterMenuManager centerMenuManager;
    MyPreferencesManager preferences;
    private NotificationHelper notificationHelper;
    /**
     * Reset from each intent in onHandleIntent, so the value always comes from the intent
     * currently being handled.
     */
    boolean showNotifications = true;
    private String appId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        notificationHelper = new NotificationHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, SplashActivity.class);
            Notification notification = notificationHelper.getNotification(
                    getString(R.string.app_name),
                    "",
                    notificationIntent,
                    "channel_info",
                    "Info",
                    NotificationManager.IMPORTANCE_MIN);
            // From Android O on this service is started with startForegroundService, so it must
            // call startForeground shortly after starting; the minimal-importance notification
            // meets that need.
            startForeground(2, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra counts as true, so the starts from AlarmReceiver, which sends no extras,
        // do show notifications.
        showNotifications = intent.getBooleanExtra("show_notifications", true);

        preferences = new MyPreferencesManager(this);
        Settings appSettings = new Settings();
        appId = appSettings.getAppId(this);

        centerMenuManager = new CenterMenuManager(this, preferences, appId);
        Helper helper = new Helper(this);
        // Without a connection nothing is loaded and the update check below is skipped as well,
        // since it is only reached through loadCenterMenu.
        if (helper.isInternetAvailable()) {
            loadCenterMenu(appSettings.getCenterMenuUrl(appId));
        }
    }

    private void loadCenterMenu(String url) {

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            OkHttpClient client = new OkHttpClient();
            // execute() blocks, which is fine here because onHandleIntent runs off the main
            // thread.
            Response response = client.newCall(request).execute();
            // The body is read before the status check; a failed status leaves the menu unchanged.
            String jsonString = response.body().string();
            if (response.isSuccessful()) {
                Object obj = new JSONParser().parse(jsonString);
                if (obj != null) {
                    JSONObject jsonObject = (JSONObject) obj;
                    centerMenuManager.applyMenu(jsonObject);
                }
            }
        } catch (IOException e) {
            FlurryUtil.onError("NewMapOrDbService","makeRequest IOException", e);
        } catch (ParseException e) {
            FlurryUtil.onError("NewMapOrDbService","makeRequest ParseException", e);
        }
        // Runs after any outcome of the request, including IO and parse errors, so update
        // notifications do not depend on the menu download.
        notifyUpdateIfAvailable();
    }

    private void notifyUpdateIfAvailable() {
        Helper helper = new Helper(this);
        // A map update takes precedence: the database date is compared only when no map update is
        // pending, so at most one notification is shown per run.
        if (helper.isMapHaveUpdate()) {
            if (showNotifications)
                showUpdateNotification(getString(R.string.new_offline_map_is_available));
        } else {
            final String serverDbDate = preferences.loadStringPreferences("db_build_date_server_" + appId);
            final String installedDbDate = helper.getInstalledDbDate();
            // For example an installed date of "" always notifies, and equal server and installed
            // dates do not.
            if (installedDbDate.isEmpty() || !serverDbDate.equals(installedDbDate)) {
                if (showNotifications)
                    showUpdateNotification(getString(R.string.new_version_db_is_available));
            }
        }
    }

    private void showUpdateNotification(String title) {
        Log.d("NewMapOrDbService", "needUpdateFromService");
        Intent notificationIntent = new Intent(this, SettingsActivity.class);
        notificationIntent.putExtra("is_from_service", true);
        int importance = NotificationManager.IMPORTANCE_NONE;
        // Below Android N the importance stays at the none level; from N on the default level is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        }
        notificationHelper.createNotification(title,
                getString(R.string.touch_to_renew),
                notificationIntent,
                "channel_new",
                getString(R.string.new_offline_map_is_available),
                importance);
    }
}
