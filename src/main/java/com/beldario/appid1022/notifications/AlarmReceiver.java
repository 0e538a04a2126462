/*
 * Reacts to the daily alarm and to boot or app-update broadcasts by booking the next day's alarm,
 * logging an analytics event with the location-permission status and app id, and on one weekday
 * starting NewMapOrDbService and ConfigService. The weekday depends on the device language.
 */
package com.beldario.appid1022.notifications;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid1022.helper.Settings;
import com.beldario.appid1022.services.ConfigService;

import java.util.Calendar;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {

    final String logTag = "AlarmReceiver";
    AlarmHelper alarmHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(logTag, "action: " + action);
        // Boot and package-replaced events arrive here too, so the daily alarm is booked again
        // after a reboot or an app update.
        if (AlarmHelper.alarmAction.equals(action)
                || action.equals(Intent.ACTION_BOOT_COMPLETED)
                || action.equals("android.intent.action.QUICKBOOT_POWERON")
                || action.equals(Intent.ACTION_REBOOT)
                || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {

            alarmHelper = new AlarmHelper(context);
            alarmHelper.scheduleNextDay();

            Tracker tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker("UA-00000000-0");
            String appId = new Settings().getAppId(context);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Gps")
                    .setAction("status: " + hasLocationPermission(context))
                    .setLabel(appId).build());
            Log.d(logTag, "Point");
            Calendar cal = Calendar.getInstance();
            final int currentDay = cal.get(Calendar.DAY_OF_WEEK);
            // Calendar numbers Sunday as 1, so English devices use Monday (2), Russian devices
            // Tuesday (3) and all other languages Wednesday (4).
            int dayOfWeek = 4;
            if (Locale.getDefault().getLanguage().equals("en"))
                dayOfWeek = 2;
            else if (Locale.getDefault().getLanguage().equals("ru"))
                dayOfWeek = 3;

            // The update checks run only on that one weekday, even though this receiver runs every
            // day.
            if (currentDay == dayOfWeek) {
                startBackgroundService(context, NewMapOrDbService.class);
                startBackgroundService(context, ConfigService.class);
            }
        }
    }

    private void startBackgroundService(Context context, Class<?> service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a background app starts its services with startForegroundService,
            // and each started service must then call startForeground.
            context.startForegroundService(new Intent(context, service));
        } else {
            context.startService(new Intent(context, service));
        }
    }

    private boolean hasLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before Android M, permissions are granted at install time, so true is reported
            // without a check.
            return true;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
