package com.beldario.appid1022.listeners;

/**
 * Callbacks spanning one navigation session, from onStart through onStop.
 */
public interface NavigationListener {

    void onStart();

    void onStepChanged(int index);

    void onRerouteStarted();

    void onAvoidanceChanged();

    void onWaypointReached();

    void onStop();

}
