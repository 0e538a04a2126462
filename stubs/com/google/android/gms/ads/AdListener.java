/*
 * Stand-in for com.google.android.gms.ads.AdListener of Google Mobile Ads (play-services-ads), which is
 * not served. Callers override the callbacks; the defaults do nothing.
 */
package com.google.android.gms.ads;

/**
 * The library also has onAdOpened and onAdClosed.
 */
public class AdListener {

    public AdListener() {
    }

    /**
     * Called when an ad has finished loading.
     */
    public void onAdLoaded() {
    }

    /**
     * Called when an ad request failed.
     */
    public void onAdFailedToLoad(int errorCode) {
    }
}
