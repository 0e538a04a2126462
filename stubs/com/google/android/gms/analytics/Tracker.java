/*
 * Stand-in for com.google.android.gms.analytics.Tracker of Google Analytics (play-services-analytics),
 * which is not served. Hits go nowhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    /**
     * Does nothing: there is no network.
     */
    public void send(Map<String, String> params) {
    }
}
