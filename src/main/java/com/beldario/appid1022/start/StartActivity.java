/*
 * Acts as the first screen. It applies the saved language, sets the background, and shows the app
 * name. Unless the database download is already running, it asks for storage and location
 * permission on API 23 and later and then calls startWork. startWork creates the app folder,
 * starts BinderService, and calls startDataLoading from BaseStartActivity. preferencesManager,
 * downloadHelper, firebaseUtil, oldHash and statusText are inherited from BaseStartActivity. The
 * permission answer does not matter: startWork runs either way.
 */
package com.beldario.appid1022.start;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.helper.FlurryUtil;
import com.beldario.appid1022.helper.Helper;
import com.beldario.appid1022.helper.MyContextWrapper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.services.BinderService;
import com.beldario.appid1022.theme.BackgroundColorProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartActivity extends BaseStartActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the preferences manager is built here on the
        // incoming context. That lets the saved language be applied to the activity's resources.
        preferencesManager = new MyPreferencesManager(newBase);
        String locale = preferencesManager.loadStringPreferences("user_lang_pref");
        // An empty preference means no language was chosen, so the system locale is kept.
        if (!locale.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, locale));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the database download is already running, both the start events and startWork are
        // skipped. This avoids starting the loading a second time.
        boolean isDownload = downloadHelper.isDownloading(DB_OBJECT_TYPE);
        if(!isDownload) {

            // An empty oldHash means no database has been installed yet, so the new-user event
            // name is used.
            if (oldHash.equals("")) {
                firebaseUtil.logEvent("start_onCreate", new Bundle());
            } else {
                firebaseUtil.logEvent("start_old_onCreate", new Bundle());
            }
        }

        RelativeLayout layout = findViewById(R.id.start_main_layout);
        BackgroundColorProvider colorProvider = new BackgroundColorProvider(this);
        int color = colorProvider.getBackgroundColor();
        // A color of 0 means the provider has none, and the layout keeps its own background.
        if (color != 0) {
            layout.setBackgroundColor(color);
        }
        TextView startText = findViewById(R.id.start_text);
        startText.setText(getString(R.string.app_name));

        if (!isDownload) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                logFlurryEvent("start", "permission", "first");
                checkPermissions();
            } else {
                startWork();
            }
        }
    }

    private void startWork() {
        Log.d("StartActivity", "startWork");
        if (oldHash.equals("")) {
            firebaseUtil.logEvent("start_startWork", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_startWork", new Bundle());
        }
        // The result is ignored. The folder either already exists or is created here.
        createMobotexFolder();

        startBinderService();
        // The status text is set before loading starts, so the user sees it while data is fetched.
        statusText.setText(R.string.start_begin_receive_data);
        startDataLoading();
    }


    private void startBinderService() {
        Intent intent = new Intent(this, BinderService.class);
        startService(intent);
    }

    public void logFlurryEvent(String eventName, String eventKey, String eventValue) {
        String action = "load";
        if (eventValue != null && !eventValue.isEmpty()) {
            action = eventValue;
        }
        Map<String, String> eventValues = new HashMap<>();
        eventValues.put(eventKey, action);
        FlurryUtil.logEvent(eventName, eventValues);
    }

    private boolean createMobotexFolder() {
        String path = new Helper(this).getMobotexFolder();
        File file = new File(path);
        // Returns true only when the folder is newly created. It returns false if the folder
        // already existed or creation failed.
        return !file.isDirectory() && file.mkdirs();
    }

    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();
            int hasStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (permissionsList.size() > 0) {
                Log.d("StartActivity", "hasStoragePermission = " + hasStoragePermission);
                Log.d("StartActivity", "permissionsList.size() = " + permissionsList.size());
                // The request code 112 is matched in onRequestPermissionsResult below.
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 112);
            } else {
                startWork();
            }
        } else {
            startWork();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both branches call startWork, so loading continues whether or not permission was
        // granted. Only the first result is examined.
        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startWork();
            } else {
                startWork();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        Log.d("StartActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
