/*
 * Base screen that counts its starts in preferences, shows an interstitial ad every fifth start
 * and sends analytics events. onCreate sets up the preferences manager and FirebaseUtil, lets the
 * subclass set TAG, and sets the action bar title. It then bumps the start counters and, on the ad
 * start, requests an ad that is shown as soon as it loads. onResume colours the action bar and
 * enables Up, and Up finishes the screen. sendEvent posts Flurry events on the UI thread, and
 * sendFirebaseEvent logs through FirebaseUtil. Subclasses supply setTag and setActionBarTitle.
 */
package com.beldario.appid1022.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.beldario.appid1022.helper.AdmobUtil;
import com.beldario.appid1022.helper.FirebaseUtil;
import com.beldario.appid1022.helper.FlurryUtil;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.Settings;
import com.beldario.appid1022.helper.SubInterface;
import com.beldario.appid1022.listeners.AnalyticsListener;
import com.beldario.appid1022.theme.BackgroundColorProvider;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity implements AnalyticsListener, SubInterface {
    final String LOG_TAG = "SubActivity";
    private int activityCounter = 0;

    /**
     * Cycles from 1 to 5 through the "ads_counter" preference; the value saved is the one the next
     * start reads.
     */
    private int adsCounter;
    private int isNeedAskRateApp;

    private String tempAdmobNumber = "ca-app-pub-0000000000000000/0000000001";
    private String admobNumberForSingleGuide = "ca-app-pub-0000000000000000/0000000002";
    /**
     * Created only on the ad-showing branch of onCreate, and only when ads are enabled; otherwise
     * it stays null.
     */
    private InterstitialAd interstitial;
    private FirebaseUtil firebaseUtil;

    /**
     * Starts as "SubActivity"; subclasses may overwrite it in setTag, while LOG_TAG stays fixed
     * for this class's own log lines.
     */
    public String TAG = LOG_TAG;
    private HashMap<Integer, Object> otherCities = new HashMap<>();

    public MyPreferencesManager myPreferencesManager;

    public abstract void setTag();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseUtil = new FirebaseUtil();
        myPreferencesManager = new MyPreferencesManager(this);

        setTag();
        final String isShowAds = myPreferencesManager.loadStringPreferences("is_show_ads");
        final String admobNumber = myPreferencesManager.loadStringPreferences("admob_number");
        final int accessOfflineMapStatus = myPreferencesManager.loadIntPreferences("offline_map_access");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                // An intent "title" extra wins; setActionBarTitle runs only when the extra is
                // absent.
                String titleFromIntent = getIntent().getStringExtra("title");
                if (titleFromIntent != null) {
                    supportActionBar.setTitle(titleFromIntent);
                } else {
                    setActionBarTitle();
                }
            }
        }

        // sub_activity_counter grows by one on each create and is saved at once.
        activityCounter = myPreferencesManager.loadIntPreferences("sub_activity_counter");
        isNeedAskRateApp = myPreferencesManager.loadIntPreferences("is_need_ask_rate_app");
        activityCounter++;
        myPreferencesManager.saveIntPreferences("sub_activity_counter", activityCounter);

        adsCounter = myPreferencesManager.loadIntPreferences("ads_counter");
        // A stored 0 (nothing saved yet) counts as 1, so the cycle starts at 1.
        if (adsCounter == 0) adsCounter = 1;

        // an interstitial is shown on every 5th start
        if (adsCounter == 5) {
            // Ads need is_show_ads equal to "1" and offline_map_access equal to 0; the counter
            // below resets even when they are off.
            if (isShowAds.equals("1") && accessOfflineMapStatus == 0) {
                Log.d(LOG_TAG, "Показ рекламы включен");
                interstitial = new InterstitialAd(this);
                // The ad unit id is read from the "admob_number" preference.
                interstitial.setAdUnitId(admobNumber);

                AdRequest adRequest = AdmobUtil.getRequest();
                interstitial.loadAd(adRequest);

                // A successful load shows the ad at once through displayInterstitial; a failure is
                // sent as an "errors" event whose value is the app id and the error code.
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        displayInterstitial();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        String appId = new Settings().getAppId(BaseActivity.this);
                        sendEvent("errors", "ad main", appId + ": " + errorCode);
                    }
                });
            }
            // Trace: four starts save 2, 3, 4 and 5, then the start that reads 5 takes this branch
            // and saves 1, giving one ad attempt per five starts.
            adsCounter = 1;
        } else {
            adsCounter++;
        }
        myPreferencesManager.saveIntPreferences("ads_counter", adsCounter);
    }

    /**
     * Expects interstitial to have been created in onCreate, as it is when onAdLoaded calls this;
     * an ad that is not loaded yet is not shown.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                // The colour is read again on every resume, so a changed colour applies when the
                // user returns to the screen.
                BackgroundColorProvider backgroundColorProvider = new BackgroundColorProvider(this);
                supportActionBar.setBackgroundDrawable(new ColorDrawable(backgroundColorProvider.getBackgroundColor()));
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public void loadLeftMenu() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The Up arrow enabled in onResume closes this screen instead of starting a parent screen.
        if (itemId == android.R.id.home) {
            Log.d(LOG_TAG, "home click");
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public abstract void setActionBarTitle();

    @Override
    public void sendEvent(final String eventName, final String key, String value) {
        // A null or empty value is sent as "load"; for example, sendEvent("errors", "x") logs
        // {x=load}.
        if (value == null || value.isEmpty()) value = "load";

        final Map<String, String> params = new HashMap<>();
        params.put(key, value);

        // The parameter map is built on the calling thread, and only the Flurry call is posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(eventName, params);
            }
        });
    }

    @Override
    public void sendFirebaseEvent(String name) {
        firebaseUtil.logEvent(name, new Bundle());
    }

    /**
     * Sends the event with the default value "load".
     */
    public void sendEvent(String eventName, String key) {
        sendEvent(eventName, key, null);
    }
}
