package com.beldario.appid1022.helper;

import android.os.Bundle;

import com.beldario.appid1022.MyApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends Firebase events through the application context. Events are dropped while the user has
 * not allowed analytics (gdpr_can_send_analytics), as collection is enabled only after consent.
 */
public class FirebaseUtil {

    public FirebaseUtil() {
    }

    public void logEvent(String eventName, Bundle params) {
        if (!Prefs.isCanSendAnalytics()) return;
        FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent(eventName, params);
    }
}
