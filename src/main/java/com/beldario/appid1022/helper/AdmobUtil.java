/*
 * Builds AdMob ad requests through one static method, combining a content-rating cap, an optional
 * non-personalized-ads flag read from Prefs, fixed test devices and travel keywords.
 */
package com.beldario.appid1022.helper;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Class for admob-related helper functions
 */
public class AdmobUtil {

    /**
     * Builds Admob request object
     * @return Admob request object
     */
    public static AdRequest getRequest() {
        // These extras reach the AdMob adapter only through addNetworkExtrasBundle at the end of
        // the builder chain.
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "PG");
        // When Prefs.isTailorAds() is false, npa=1 asks AdMob for non-personalized ads; otherwise
        // the key is left out.
        if (!Prefs.isTailorAds()) {
            extras.putString("npa", "1");
        }
        // Listed test devices receive test ads, and the keywords are only targeting hints.
        return new AdRequest.Builder()
                .addTestDevice("EC3104ADF2550DFBE80430DF8A87A901")
                .addTestDevice("BBDF3482153CF1DA4974C4E01B7DC0D5")
                .addTestDevice("CE20BF2A9E06DD2492E7B6D45F366C3B")
                .addTestDevice("50CDF905BCA48C56EC7348B759380F0A")
                .addTestDevice("444A7A75CD3B316255B5E724832FE783")
                .addTestDevice("5F4C49C9E2C4215CB641ED2747826010")
                .addTestDevice("FEE2D0C3A66D29F93520BB7A404111D9")
                .addTestDevice("204BF06F3EBB8268C36C5DA0885B4F0E")
                .addKeyword("travel")
                .addKeyword("maps")
                .addKeyword("navigation")
                .addKeyword("flights")
                .addKeyword("hotels")
                .addKeyword("guide")
                .addKeyword("trip")
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }
}
