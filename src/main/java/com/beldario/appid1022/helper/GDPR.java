package com.beldario.appid1022.helper;

/**
 * Turns the stored consent answers into the one flag that gates Flurry, Firebase and
 * Crashlytics (Prefs.isCanSendAnalytics).
 */
public class GDPR {

    /**
     * An explicit analytics answer wins: 1 allows, any other non-zero value (such as 2) refuses,
     * as with the premium flag. With no answer (0) the ad-consent result decides, so a user who
     * allowed tailored ads also allows analytics. Call it after Prefs.setTailorAds.
     */
    public static void saveIsUseAnalyticsStatus() {
        int analyticsStatus = Prefs.getAnalyticsConsentStatus();
        boolean canSendAnalytics;
        if (analyticsStatus == 0) {
            canSendAnalytics = Prefs.isTailorAds();
        } else {
            canSendAnalytics = analyticsStatus == 1;
        }
        Prefs.setCanUserSendAnalytics(canSendAnalytics);
    }
}
