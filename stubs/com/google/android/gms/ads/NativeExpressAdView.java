/*
 * Stand-in for com.google.android.gms.ads.NativeExpressAdView of Google Mobile Ads
 * (play-services-ads), which is not served. An empty view: a load is reported as done and nothing is
 * shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressAdView extends FrameLayout {

    private AdListener adListener;
    private AdSize adSize;
    private boolean loaded;
    private boolean loadReported;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
        reportLoad();
    }

    /**
     * Reports the load as done to the listener; the view stays empty.
     */
    public void loadAd(AdRequest adRequest) {
        // Size and ad unit ID go unchecked, though the library needs both before a load; no load
        // fails here.
        loaded = true;
        loadReported = false;
        reportLoad();
    }

    private void reportLoad() {
        if (loaded && !loadReported && adListener != null) {
            loadReported = true;
            adListener.onAdLoaded();
        }
    }
}
