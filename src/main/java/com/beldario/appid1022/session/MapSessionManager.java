/*
 * Turns the map screen's session events into FirebaseUtil analytics events and starts
 * NewMapOrDbService for info refreshes. Each public method logs one named event with the app id in
 * its bundle. refresh also needs the stored context, so it does nothing once release has run,
 * while the other logging methods keep working.
 */
package com.beldario.appid1022.session;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.beldario.appid1022.helper.FirebaseUtil;
import com.beldario.appid1022.notifications.NewMapOrDbService;
import com.beldario.appid1022.views.MapViewController;

/**
 * The map screen's session with the app's services: registers the install once, refreshes the
 * offline-map info and reacts to the free-use limit. It lives from the screen's onCreate to its
 * onDestroy (release).
 */
public class MapSessionManager {

    static final String TAG = "MapSessionManager";

    private Context context;
    private FirebaseUtil analytics;

    public MapSessionManager(Context context, MapViewController controller) {
        this.context = context;
        // Each manager makes its own FirebaseUtil and keeps it after release.
        this.analytics = new FirebaseUtil();
    }

    /**
     * Reloads the offline-map info (name, url, size, borders) that the menu request stores, without
     * update notifications. NewMapOrDbService does the request and does nothing when offline.
     */
    public void refresh(String appId) {
        // After release the context is null and refresh returns before logging, so no event is
        // sent either.
        if (context == null) {
            return;
        }
        Log.d(TAG, "refresh map info, appId: " + appId);
        analytics.logEvent("map_info_refresh", appIdBundle(appId));
        Intent intent = new Intent(context, NewMapOrDbService.class);
        intent.putExtra("show_notifications", false);
        // The service goes to the foreground at once on O and later, so it must be started as one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Logs the first start of the map screen on this install. BaseControlActivity calls it only
     * while no UUID is stored and stores one afterwards, so it runs once per install.
     */
    public void registerInstall(String appId) {
        Log.d(TAG, "registerInstall, appId: " + appId);
        analytics.logEvent("install", appIdBundle(appId));
    }

    /**
     * The free offline uses are spent (BaseControlActivity.onOfflineLimitReached opens the premium
     * offer at the given page): the event is logged.
     */
    public void onLimitReached(int page, String appId) {
        Bundle params = appIdBundle(appId);
        // Example: page 2 and appId "1022" give a bundle with appId "1022" and page 2.
        params.putInt("page", page);
        analytics.logEvent("offline_limit_reached", params);
    }

    /**
     * Drops the references to the screen; later calls do nothing that needs it.
     */
    public void release() {
        context = null;
    }

    /**
     * Builds a new Bundle on every call, so a caller may add keys, as onLimitReached does, without
     * affecting other events.
     */
    private static Bundle appIdBundle(String appId) {
        Bundle params = new Bundle();
        params.putString("appId", appId);
        return params;
    }
}
