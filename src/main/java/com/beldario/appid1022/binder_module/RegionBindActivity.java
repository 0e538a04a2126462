/*
 * Configures the BinderActivity screen for this app and plugs in its services: the database file,
 * data folder, background color, saved interface language, analytics and region opening. onCreate
 * sets the file, folder, preferences and color before calling super.onCreate, then creates a
 * location manager whose fixes mark the current region. Location updates start in onResume and
 * stop in onPause, and the client disconnects in onStop. Events from the binder go to Flurry or
 * Firebase, and a chosen region is passed to RegionBindHelper.
 */
package com.beldario.appid1022.binder_module;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.beldario.appid1022.helper.FirebaseUtil;
import com.beldario.appid1022.helper.FlurryUtil;
import com.beldario.appid1022.helper.Helper;
import com.beldario.appid1022.helper.MyContextWrapper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.Settings;
import com.beldario.appid1022.listeners.AnalyticsListener;
import com.beldario.appid1022.map_module.MyLocationManager;
import com.beldario.appid1022.theme.BackgroundColorProvider;
import com.beldario.mapbinder.BinderActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RegionBindActivity extends BinderActivity implements AnalyticsListener {
    private MyPreferencesManager preferences;
    private MyLocationManager locationManager;
    private FirebaseUtil firebaseUtil;

    @Override
    public void onCreate(Bundle savedInstanceState){

        String dirPath = new Helper(this).getMobotexFolder();
        Settings settings = new Settings();
        String dbName = settings.getDbFileName(this, "binder");
        String dataPath = getDatabasePath("user_db.sqlite").getParent();
        // When Settings.isDbPath says dbName is already a path, it is used as is; otherwise it is
        // placed in the folder that holds this app's user_db.sqlite database.
        String fullPath = Settings.isDbPath(dbName) ? dbName : dataPath + "/" + dbName;

        File dbFile = new File(fullPath);

        setDatabaseFile(dbFile);

        setMobotexFolder(dirPath);

        preferences = new MyPreferencesManager(this);

        // backgroundColor is an inherited field, assigned here before super.onCreate like the
        // database file and folder above.
        backgroundColor = new BackgroundColorProvider(this).getBackgroundColor();

        this.firebaseUtil = new FirebaseUtil();

        super.onCreate(savedInstanceState);

        locationManager = new MyLocationManager(this, "");
        // A fix that arrives while the binder is open marks the current region.
        locationManager.setListener(new MyLocationManager.FixListener() {
            @Override
            public void onFix(Location location) {
                showCurrentRegion();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so preferences are created here from the
        // incoming context to read the saved language; onCreate later replaces them.
        preferences = new MyPreferencesManager(newBase);
        String localeString = preferences.loadStringPreferences("user_lang_pref");

        // An empty saved language keeps the system locale; any other value wraps the context with
        // MyContextWrapper for that language.
        if (!localeString.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, localeString));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void logFlurryEvent(final String eventName, final String paramName, String paramValue) {
        // A null or empty value is logged as load, so an event always carries its parameter.
        if (paramValue == null || paramValue.isEmpty()) {
            paramValue = "load";
        }
        final Map<String, String> params = new HashMap<>();
        params.put(paramName, paramValue);
        // The event is posted to the UI thread, so this may be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(eventName, params);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d("RegionBindActivity", "home click");
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public String getAppId() {
        Settings settings = new Settings();
        return settings.getAppId(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (locationManager != null) {
            locationManager.startPeriodicUpdates();
        }
    }

    @Override
    protected void logFirebaseEvent(final String eventName) {
        firebaseUtil.logEvent(eventName, new Bundle());
    }

    @Override
    public void openRegion(String regionId, String regionTitle) {
        RegionBindHelper bindHelper = new RegionBindHelper(preferences);
        bindHelper.openRegion(this, this, regionId, regionTitle, null, RegionBindHelper.ClickSource.BinderModule);
    }

    @Override
    protected Location getLocation() {
        // Returns null until onCreate has created the location manager.
        return locationManager != null ? locationManager.getLocation() : null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationManager != null) {
            locationManager.stopPeriodicUpdates();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (locationManager != null) {
            locationManager.disconnectClient();
        }
    }

    @Override
    protected boolean isEventEnabled(String event) {
        // Every event is reported; no name is filtered out.
        return true;
    }

    @Override
    public void sendEvent(String eventName, String paramName, String paramValue) {
        logFlurryEvent(eventName, paramName, paramValue);
    }

    @Override
    public void sendFirebaseEvent(String eventName) {
        firebaseUtil.logEvent(eventName, new Bundle());
    }
}
