/*
 * Callback through which code reports analytics events, either categorized or Firebase-keyed.
 */
package com.beldario.appid1022.listeners;

public interface AnalyticsListener {

    void sendEvent(String category, String action, String params);

    void sendFirebaseEvent(String key);
}
