/*
 * Tests the daily alarm chain and its weekday gate against a faked clock. onDay moves the default
 * time zone so that the current moment falls on a chosen weekday, and tearDown restores both zone
 * and locale. After boot, each alarm must be set for tomorrow between 14:00 and 17:45 and must
 * start two services in order. Firing that alarm must schedule the next one the same way. A direct
 * alarm broadcast starts services only when the weekday matches the locale's language.
 */
package com.beldario.appid1022.notifications;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.beldario.appid1022.services.ConfigService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    @Test
    public void bootSetsTomorrowsAlarmWhichStartsTheChecksOnMonday() throws Exception {
        onDay(Calendar.MONDAY);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Two rounds: the alarm set at boot, then the one set when that alarm fires.
        for (int fired = 0; fired < 2; fired++) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_YEAR, 1);
            // Only the day of the year is compared. Calendar.add rolls across the year end, so the
            // two values still match there.
            assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
            // Minutes since midnight. For example, 16:30 gives 990, which lies between 840 and
            // 1065.
            int minute = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
            assertTrue(at.getTime().toString(), minute >= 14 * 60 && minute <= 17 * 60 + 45);
            // Started services come off the queue in start order, so NewMapOrDbService must have
            // started before ConfigService.
            assertEquals(NewMapOrDbService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
            assertEquals(ConfigService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
            // Sending the pending intent fires the alarm, and the next round checks the alarm it
            // leads to.
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void checksRunOnlyOnTheLanguagesWeekday() {
        String[] languages = {"en", "ru", "de"}; // Monday, Tuesday, Wednesday for all others
        int[] days = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.SUNDAY};
        for (int l = 0; l < languages.length; l++) {
            for (int d = 0; d < days.length; d++) {
                Locale.setDefault(new Locale(languages[l]));
                onDay(days[d]);
                // Cleared so the check sees only what this broadcast started.
                shadowApp.clearStartedServices();
                new AlarmReceiver().onReceive(app, new Intent(AlarmHelper.alarmAction));
                // Services are expected only where the language index equals the day index, e.g.
                // ru on Tuesday. Sunday, at index 3, matches none of the three languages.
                assertEquals(languages[l] + " on day " + days[d], l == d, shadowApp.getNextStartedService() != null);
            }
        }
    }

    /** Moves the default time zone so that today is the given day of the week. */
    private static void onDay(int day) {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Today is read in UTC first, giving a fixed base for the offset.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // The offset is a whole number of days ahead of UTC. For example, with today Friday (6)
        // and Monday (2) wanted, (2 - 6 + 7) % 7 = 3 days = 259200000 ms.
        TimeZone.setDefault(new SimpleTimeZone((day - today + 7) % 7 * 86400000, "Day" + day));
    }
}
