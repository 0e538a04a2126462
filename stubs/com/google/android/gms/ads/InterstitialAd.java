/*
 * Stand-in for com.google.android.gms.ads.InterstitialAd of Google Mobile Ads (play-services-ads), which
 * is not served. A load is reported as done at once and show() shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener adListener;

    /**
     * True from a load until the ad is shown.
     */
    private boolean loaded;

    /**
     * True once the current load has been reported to a listener.
     */
    private boolean loadReported;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Marks the ad as loaded and tells the listener, if one is set already.
     */
    public void loadAd(AdRequest adRequest) {
        // Reported at once and never failed; the library loads over the network and later calls
        // onAdLoaded or onAdFailedToLoad.
        loaded = true;
        loadReported = false;
        reportLoad();
    }

    /**
     * A listener set after the load (BaseActivity loads first) is told of that load too.
     */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
        reportLoad();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows nothing. The ad is used up, so it is no longer loaded.
     */
    public void show() {
        loaded = false;
    }

    private void reportLoad() {
        if (loaded && !loadReported && adListener != null) {
            loadReported = true;
            adListener.onAdLoaded();
        }
    }
}
