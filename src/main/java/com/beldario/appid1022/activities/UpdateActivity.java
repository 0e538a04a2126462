/*
 * Shows the update screen with three buttons. The update button logs the click to Flurry and
 * Firebase, stores renewClickedPref as true and opens the app store. The open button restarts the
 * flow through SplashActivity and closes this screen, and the close button only closes it.
 * attachBaseContext applies a saved user language before the layout is inflated.
 */
package com.beldario.appid1022.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.beldario.appid1022.R;
import com.beldario.appid1022.helper.AllInOne;
import com.beldario.appid1022.helper.FirebaseUtil;
import com.beldario.appid1022.helper.FlurryUtil;
import com.beldario.appid1022.helper.MyContextWrapper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.Settings;

import java.util.HashMap;
import java.util.Map;

public class UpdateActivity extends AppCompatActivity {

    public static String renewClickedPref = "renew_clicked_pref";
    private MyPreferencesManager preferencesManager;

    @Override
    protected void attachBaseContext(Context base) {
        // The preferences manager is created here, before onCreate, because the language has to be
        // read before the base context is attached. An empty stored value keeps the system locale.
        preferencesManager = new MyPreferencesManager(base);
        String lang = preferencesManager.loadStringPreferences("user_lang_pref");
        if (lang.isEmpty()) {
            super.attachBaseContext(base);
        } else {
            super.attachBaseContext(MyContextWrapper.wrap(base, lang));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);
        final FirebaseUtil firebaseUtil = new FirebaseUtil();
        firebaseUtil.logEvent("renew_activity", new Bundle());

        Button updateButton = findViewById(R.id.update_button);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logFlurryEvent("renew_to_alone", new Settings().getAppId(UpdateActivity.this), null);
                firebaseUtil.logEvent("renew_click", new Bundle());
                // The flag is saved under the public renewClickedPref key before the app store
                // page is opened.
                preferencesManager.saveBooleanPreferences(renewClickedPref, true);
                AllInOne.openInAppStore("notification");
            }
        });

        Button openButton = findViewById(R.id.update_open);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back through SplashActivity, so the full startup checks run again. finish
                // then removes this screen.
                Intent intent = new Intent(UpdateActivity.this, SplashActivity.class);
                startActivity(intent);
                finish();
            }
        });

        Button closeButton = findViewById(R.id.update_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Wraps one parameter into a map for FlurryUtil. A null or empty value becomes "load", so the
     * update button's call, which passes null, logs the app id mapped to "load".
     */
    private void logFlurryEvent(String name, String param, String value){
        if (value == null || value.isEmpty()){
            value = "load";
        }
        Map<String, String> values = new HashMap<>();
        values.put(param, value);
        FlurryUtil.logEvent(name, values);
    }

}
