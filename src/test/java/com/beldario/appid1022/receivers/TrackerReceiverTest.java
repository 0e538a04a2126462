/*
 * Checks that TrackerReceiver switches the tracker preference off only for the stop action. A
 * start action and an intent with no action, both delivered by calling onReceive directly, leave
 * KEY_TRACKER_ENABLED true. A stop broadcast sent through the application, and so through the
 * receiver's registration, sets it to false.
 */
package com.beldario.appid1022.receivers;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.beldario.appid1022.activities.PreferenceKeys;
import com.beldario.appid1022.helper.MyPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackerReceiverTest {

    @Test
    public void stopSwitchesTheTrackerOffAndOtherActionsChangeNothing() {
        Application app = RuntimeEnvironment.getApplication();
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        prefs.saveBooleanPreferences(PreferenceKeys.KEY_TRACKER_ENABLED, true);
        new TrackerReceiver().onReceive(app, new Intent("start").setClass(app, TrackerReceiver.class));
        new TrackerReceiver().onReceive(app, new Intent(app, TrackerReceiver.class));
        assertTrue(prefs.loadBooleanPreferences(PreferenceKeys.KEY_TRACKER_ENABLED));

        app.sendBroadcast(new Intent("stop"));
        // sendBroadcast only queues the delivery on the main looper. Idling the looper runs
        // onReceive before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.loadBooleanPreferences(PreferenceKeys.KEY_TRACKER_ENABLED));
    }
}
