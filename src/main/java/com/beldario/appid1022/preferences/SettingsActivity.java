/*
 * Shows the settings screen titled Settings, except when launched with is_from_service: then it
 * marks the database for update, hands off to StartActivity and finishes.
 */
package com.beldario.appid1022.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.beldario.appid1022.activities.BaseActivity;
import com.beldario.appid1022.start.StartActivity;

/**
 * Settings screen. NewMapOrDbService's "touch to update" notification opens it with the extra
 * is_from_service: the database update then starts at once, as the catalog's download button
 * starts it (is_db_need_update 1, StartActivity), and this screen closes.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("is_from_service", false)) {
            // Saved before StartActivity starts, since the flag is what makes it begin the update.
            myPreferencesManager.saveIntPreferences("is_db_need_update", 1);
            startActivity(new Intent(this, StartActivity.class));
            finish();
        }
    }

    @Override
    public void setTag() {
        // TAG is a BaseActivity field that this override fills.
        TAG = "SettingsActivity";
    }

    @Override
    public void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Settings");
        }
    }
}
