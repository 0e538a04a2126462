/*
 * Holds preference key names as public static strings on an abstract activity layer over
 * AdActivity; its onCreate only passes the call on to AdActivity.
 */
package com.beldario.appid1022.activities;

import android.os.Bundle;

public abstract class PreferenceKeys extends AdActivity {
    public static String savedPathJsonKey = "saved_path_json";

    public static String  isTlkitOnKey = "is_tlkit_on";

    public static String isTrackerNewAbCheckedKey = "is_tracker_new_ab_checked";
    public static String isTrackerFirstOnKey = "is_tracker_first_on";
    /** Whether the location tracker runs; TrackerReceiver clears it on the "stop" action. */
    public static final String KEY_TRACKER_ENABLED = "is_tracker_enabled";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
