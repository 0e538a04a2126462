/*
 * Tracks the device position with the platform LocationManager. startPeriodicUpdates registers one
 * listener that stores each fix and forwards it, and stopPeriodicUpdates removes it. getLocation
 * merges the stored fix with the providers' last known fixes. The flags updating and
 * permissionAsked keep registration single and the permission prompt to one per manager.
 */
package com.beldario.appid1022.map_module;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Collections;
import java.util.List;

/**
 * The device position through the platform LocationManager: the last known fix at once, newer
 * fixes while periodic updates run.
 */
public class MyLocationManager {

    /**
     * Gets each fix of the periodic updates.
     */
    public interface FixListener {
        void onFix(Location location);
    }

    private static final String TAG = "MyLocationManager";
    /**
     * At most one fix every 10 s by default.
     */
    private static final long UPDATE_INTERVAL_MS = 10000;
    /**
     * And only after at least 10 m of movement.
     */
    private static final float UPDATE_DISTANCE_M = 10;
    /**
     * Request code for the permission prompt; the answer comes back to the activity, and this
     * class never reads it.
     */
    private static final int PERMISSION_REQUEST_CODE = 177;

    private final Activity activity;
    private final LocationManager locationManager;
    private final String provider;
    /**
     * The newest fix from updates; disconnectClient clears it.
     */
    private Location lastLocation;
    /**
     * Prevents a second registration, and prevents removing a listener that was never added.
     */
    private boolean updating = false;
    /**
     * Kept per instance, so a new manager, such as one built for a recreated activity, may ask
     * again.
     */
    private boolean permissionAsked = false;
    private FixListener fixListener;

    /**
     * One listener object lives as long as the manager, so removeUpdates removes exactly what
     * requestLocationUpdates added.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Stored before notifying, so a getLocation call inside onFix already sees this fix.
            lastLocation = location;
            if (fixListener != null) {
                fixListener.onFix(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * @param provider a LocationManager provider name; "" takes every enabled provider (GPS and
     *                 network) for the last known fix and the best enabled one for updates
     */
    public MyLocationManager(Activity activity, String provider) {
        this.activity = activity;
        // null is treated like "", which means every provider.
        this.provider = provider == null ? "" : provider;
        // May be null on a device without a location service; the public methods then return early
        // or return the stored fix.
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The receiver of each update's fix; null drops them.
     */
    public void setListener(FixListener fixListener) {
        this.fixListener = fixListener;
    }

    /**
     * Starts updates from the provider. Without the location permission it is asked for once per
     * manager (the next resume after the answer starts the updates); a refusal is not asked again.
     */
    public void startPeriodicUpdates() {
        startPeriodicUpdates(UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M);
    }

    /**
     * As startPeriodicUpdates(), with at most one fix per intervalMs and per distanceM.
     */
    public void startPeriodicUpdates(long intervalMs, float distanceM) {
        // When updates are already running, a second call does nothing, even with another interval
        // or distance.
        if (locationManager == null || updating) {
            return;
        }
        if (!hasPermission()) {
            if (!permissionAsked) {
                // Set before the request, so a call that comes while the dialog is showing does
                // not add another prompt.
                permissionAsked = true;
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
            }
            // No updates for now; a later call made after the grant starts them.
            return;
        }
        String updateProvider = getUpdateProvider();
        if (updateProvider == null) {
            Log.d(TAG, "No enabled location provider");
            return;
        }
        try {
            // With the main looper, onLocationChanged runs on the UI thread whatever thread called
            // this.
            locationManager.requestLocationUpdates(updateProvider, intervalMs, distanceM,
                    listener, Looper.getMainLooper());
            // Set only after the request succeeded, so a failure leaves the next call free to try
            // again.
            updating = true;
        } catch (SecurityException | IllegalArgumentException e) {
            Log.d(TAG, "Can't start location updates: " + e.getMessage());
        }
    }

    public void stopPeriodicUpdates() {
        if (locationManager == null || !updating) {
            return;
        }
        locationManager.removeUpdates(listener);
        updating = false;
    }

    /**
     * The newest fix known: the last update received, else the newest last known fix of the
     * providers. Null without a fix or without the permission.
     */
    public Location getLocation() {
        // Starts from the update fix and takes any last known fix with a later time. E.g. an
        // update fix at time 100 and a GPS last known fix at 150 give the GPS one.
        Location best = lastLocation;
        // Without the permission, the fix already gained from updates is still returned.
        if (locationManager == null || !hasPermission()) {
            return best;
        }
        for (String name : getProviders()) {
            try {
                Location known = locationManager.getLastKnownLocation(name);
                // Times are compared with Location.getTime; on a tie the fix chosen earlier stays.
                if (known != null && (best == null || known.getTime() > best.getTime())) {
                    best = known;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.d(TAG, "No last location from " + name + ": " + e.getMessage());
            }
        }
        return best;
    }

    /**
     * Stops the updates and forgets the fix they gave; the last known fixes stay readable.
     */
    public void disconnectClient() {
        stopPeriodicUpdates();
        // Cleared after stopping, so no update can store a fix again after this.
        lastLocation = null;
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private List<String> getProviders() {
        if (!provider.isEmpty()) {
            return Collections.singletonList(provider);
        }
        // Enabled providers only, which may include the passive one.
        return locationManager.getProviders(true);
    }

    /**
     * The named provider, else GPS when enabled, else any enabled one; null when none is.
     */
    private String getUpdateProvider() {
        if (!provider.isEmpty()) {
            return provider;
        }
        // GPS wins whenever it is enabled, whatever order getProviders returns.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        List<String> enabled = locationManager.getProviders(true);
        for (String name : enabled) {
            // Passive only relays fixes that other requests produce, so it is skipped as the
            // update source.
            if (!LocationManager.PASSIVE_PROVIDER.equals(name)) {
                return name;
            }
        }
        return null;
    }
}
