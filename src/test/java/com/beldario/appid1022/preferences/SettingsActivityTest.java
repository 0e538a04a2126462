/*
 * Opens SettingsActivity with the is_from_service extra, as a tap on the new-database notification
 * does. It checks that the activity sets is_db_need_update to 1, starts StartActivity and finishes
 * itself, handing the update over to the start screen.
 */
package com.beldario.appid1022.preferences;

import android.content.Intent;

import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void updateNotificationStartsTheDatabaseUpdate() {
        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("is_from_service", true);
        // setup drives the activity through create, start and resume, so the checks see what it
        // does on opening.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, fromNotification).setup().get();

        assertEquals(1, new MyPreferencesManager(settings).loadIntPreferences("is_db_need_update"));
        assertEquals(StartActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
