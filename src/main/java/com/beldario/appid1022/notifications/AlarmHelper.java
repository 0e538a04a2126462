/*
 * Schedules a single wake-up alarm for the next day at a random time between 14:00:00 and 17:45:59
 * local time. The alarm sends a broadcast with alarmAction to AlarmReceiver, which calls
 * scheduleNextDay again, so each firing books the following day.
 */
package com.beldario.appid1022.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class AlarmHelper {

    public static String alarmAction = "com.beldario.alarm_action";
    /**
     * A fixed request code, together with the same receiver and action, makes each call reuse one
     * PendingIntent; scheduling with it again replaces the earlier alarm instead of adding a
     * second one.
     */
    private final int requestCode = 146;
    private AlarmManager alarmManager;
    private Context context;

    public AlarmHelper(Context context) {
        Log.d("AlarmHelper", "Constructor call");
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.context = context;
    }

    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(alarmAction);

        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Calendar createNextDayCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, randomInt(14, 17)); // random hour
        calendar.set(Calendar.MINUTE, randomInt(0, 45));  //random minutes
        calendar.set(Calendar.SECOND, randomInt(0, 59));  //random seconds
        // The time of day is set on today's date before one day is added, so the alarm always
        // lands on tomorrow, even when today's chosen time is still ahead; milliseconds keep the
        // current value.
        calendar.add(Calendar.DAY_OF_WEEK, 1); // add one day to the calendar

        return calendar;
    }

    public void scheduleNextDay() {
        Log.d("AlarmHelper", "setNextDayTask call");
        Calendar calendar = createNextDayCalendar();
        PendingIntent operation = createPendingIntent();

        // From KitKat on, plain set() may be delayed by the system, so setExact is used to fire at
        // the chosen time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setExactAlarm(alarmManager, calendar.getTimeInMillis(), operation);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    operation);
        }

        Log.d("AlarmHelper", "Set alarm at: " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ", " + calendar.get(Calendar.DAY_OF_WEEK));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setExactAlarm(AlarmManager alarmManager, long triggerAtMillis, PendingIntent operation) {
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
    }

    private int randomInt(int min, int max) {
        Random rand = new Random();
        // Both bounds are inclusive: randomInt(14, 17) calls nextInt(4) and adds 14, giving 14 to
        // 17.
        return rand.nextInt((max - min) + 1) + min;
    }
}
