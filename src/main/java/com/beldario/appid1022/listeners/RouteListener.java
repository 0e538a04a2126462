package com.beldario.appid1022.listeners;

public interface RouteListener {

    /**
     * Called with the route endpoints, a profile name and the flag bb.
     */
    void onRouteLoaded(String origin, String dest, String profile, boolean bb);

    void onNavigationStarted();

    void onNavigationEnded();

    void onRouteRecalculated();

    void onRouteAborted();

    void onStatusChanged(boolean success, String message);

    void onMessage(String message);

    void onWarning(String message);
}
