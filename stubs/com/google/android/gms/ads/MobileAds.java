/*
 * Stand-in for com.google.android.gms.ads.MobileAds of Google Mobile Ads (play-services-ads), which is
 * not served. Nothing is contacted.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    /**
     * Does nothing: there is no ads SDK to start.
     */
    public static void initialize(Context context) {
    }
}
