/*
 * Adds the current map's name, key and type to the screen when it is created, and provides static
 * int and boolean preference accessors over PrefsIoUtil. It also holds small hooks that the map
 * screen calls or overrides: whether a pop-up may appear, whether the online map is enabled, and a
 * redraw after a point is renamed.
 */
package com.beldario.appid1022.activities;

import android.os.Bundle;

import com.beldario.appid1022.helper.PrefsIoUtil;

/**
 * Static access to the app's preference store for the pop-up screens, the name, key and type of
 * the current map for the info window, and the online/offline switch of the map.
 */
public abstract class PreferencesBaseActivity extends PreferenceKeys {

    /**
     * Set once a pop-up was shown (or suppressed) on this screen.
     */
    protected boolean isPopUpShown;

    protected String mapName = "";
    protected String mapKey = "";
    protected int mapType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once in onCreate; a map installed later does not change these fields until the
        // screen is created again.
        mapName = getOfflineMapName();
        mapKey = appId;
        // Read through the instance's prefsManager under map_setting_type_user, not through the
        // static accessors below.
        mapType = prefsManager.loadIntPreferences("map_setting_type_user");
    }

    /**
     * These read and write the default preferences, the same store as MyPreferencesManager.
     * Absent values read as 0 and false.
     */
    public static int loadIntPreferences(String key) {
        return PrefsIoUtil.getInt(key, 0);
    }

    public static void saveIntPreferences(String key, int value) {
        PrefsIoUtil.setInt(key, value);
    }

    public static boolean loadBooleanPreferences(String key) {
        return PrefsIoUtil.getBoolean(key, false);
    }

    /**
     * False when the screen was opened to show a given point: that point is shown without a
     * pop-up over it.
     */
    boolean isPopUpAllowed() {
        return !hasTarget();
    }

    String getSavedPath() {
        return getOfflineMapPath();
    }

    /**
     * The online map is used only while there is a connection and no offline map is present.
     */
    void updateConnectionState() {
        // For example, online with an offline map present gives false: the offline file is used
        // instead.
        mapView.setMapEnabled(appHelper.isInternetAvailable() && !offlineMapExists());
    }

    /**
     * Called after a low rating was given; nothing more is done at this level.
     */
    public void onLowRating() {
    }

    public abstract void onInfoWindowHidden();

    /**
     * Redraws the map after a point was renamed, so its label shows the new name.
     */
    void refreshMarkerName() {
        refreshViews();
    }
}
