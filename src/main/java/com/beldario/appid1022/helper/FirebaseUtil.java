/*
 * Logs analytics events by fetching the FirebaseAnalytics instance for the application context on
 * every call; the class keeps no state, so any instance of it works the same.
 */
package com.beldario.appid1022.helper;

import android.os.Bundle;

import com.beldario.appid1022.MyApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends Firebase events through the application context.
 */
public class FirebaseUtil {

    public FirebaseUtil() {
    }

    public void logEvent(String eventName, Bundle params) {
        FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent(eventName, params);
    }
}
