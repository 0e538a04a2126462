/*
 * Derives the analytics permission from the stored ads consent and writes it back to Prefs in one
 * step.
 */
package com.beldario.appid1022.helper;

/**
 * Turns the stored consent answers into the one flag that gates Flurry, Firebase and
 * Crashlytics (Prefs.isCanSendAnalytics).
 */
public class GDPR {

    /** Analytics are allowed when tailored ads are: call it after Prefs.setTailorAds. */
    public static void saveIsUseAnalyticsStatus() {
        Prefs.setCanUserSendAnalytics(Prefs.isTailorAds());
    }
}
