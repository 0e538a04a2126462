/*
 * Turns the tracker off when a broadcast with the action "stop" arrives, by saving false under the
 * tracker-enabled preference. A null intent or any other action is only logged.
 */
package com.beldario.appid1022.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1022.activities.PreferenceKeys;
import com.beldario.appid1022.helper.MyPreferencesManager;

public class TrackerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TrackerReceiver", "onReceive");

        // проверка на null
        if (intent != null && "stop".equals(intent.getAction())) {
            MyPreferencesManager pm = new MyPreferencesManager(context);
            // Only the stored flag changes here. Anything that reacts to the tracker being
            // switched off must read this preference.
            pm.saveBooleanPreferences(PreferenceKeys.KEY_TRACKER_ENABLED, false);

        }
    }
}
