/*
 * Adds interstitial advertising to GetDirectionsActivity. onCreate registers this activity as the
 * download controller's listener and starts loading one interstitial, whose ad unit id is read
 * from the stored "admob_number" preference. showAd later displays that ad.
 */
package com.beldario.appid1022.activities;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.beldario.appid1022.helper.AdmobUtil;
import com.beldario.appid1022.listeners.NavigationListener;

/**
 * This is where advertising is initialized and displayed
 */

public abstract class AdActivity extends GetDirectionsActivity implements NavigationListener {

    private InterstitialAd interstitialAd;

    public static String hashKey = "066580bd4b3a7578d1640b7df6000998184f82aca3c5a563";

    public static String bannerTag = "banner_tag";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        downloadController.setListener(this);
        loadInterstitial();
    }

    private void loadInterstitial() {
        ////// Initializing AdMob Interstitial ad
        String admobKey = prefsManager.loadStringPreferences("admob_number");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(admobKey);

        AdRequest adRequest = AdmobUtil.getRequest();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void showAd() {
        // There are two gates, the limiter first and then isLoaded. A call made before loading
        // finishes does nothing, and showAd never starts a new load.
        if (adLimiter.canShowAds(this)) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

}
