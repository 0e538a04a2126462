package com.beldario.appid1022.listeners;

/**
 * The premium offer's and the purchase's callbacks to the map screen: buy (onStepChanged) and
 * cancel (onAvoidanceChanged) on the offer, the user being premium (onRerouteStarted,
 * onWaypointReached), and the redraws after a purchase (onPremiumStart, onPremiumStop).
 */
public interface NavigationListener {

    void onPremiumStart();

    void onStepChanged(int index);

    void onRerouteStarted();

    void onAvoidanceChanged();

    void onWaypointReached();

    void onPremiumStop();

}
