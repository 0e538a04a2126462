package com.beldario.appid1022.listeners;

public interface MapStateListener {

    /**
     * Reports a new position as latitude and longitude plus an address string.
     */
    void onLocationChanged2(double lat, double lon, String address);

    void onCompassChanged(boolean enabled);

    void onTrafficChanged(boolean enabled);

    void onSoundChanged(boolean enabled);

    void onNightModeChanged(boolean enabled);

    void onPause2();

    void onRefresh();

    void onSearch();

    void onTap();

    void onVisibilityChanged();

    boolean isEnabled();

    void onPointPickerClosed();

    void onDirectionsClosed();

    boolean onGenerateRoute();

}
