/*
 * An abstract step between saving markers and the map screen: it holds one ad gate and leaves it
 * to subclasses to decide how an ad is shown.
 */
package com.beldario.appid1022.activities;

import com.beldario.appid1022.ads.PromoHelper;

/**
 * Declares the ad hook of the map screen and the gate that decides whether ads may be shown.
 */
public abstract class GetDirectionsActivity extends MarkerSaveActivity {

    /**
     * Ads are allowed only for non-premium users who are online (PromoHelper.canShowAds).
     */
    protected PromoHelper adLimiter = new PromoHelper();

    public abstract void showAd();
}
