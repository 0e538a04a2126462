package com.beldario.appid1022.listeners;

/**
 * Callbacks spanning one navigation session, from onPremiumStart through onPremiumStop.
 */
public interface NavigationListener {

    void onPremiumStart();

    void onStepChanged(int index);

    void onRerouteStarted();

    void onAvoidanceChanged();

    void onWaypointReached();

    void onPremiumStop();

}
