/*
 * Callbacks from the map and route-planning UI: location and address updates, picking start or
 * destination from the map center, own location or history, swapping points, and building the
 * route.
 */
package com.beldario.appid1022.listeners;

public interface MapStateListener {

    void onLocationChanged2(double lat, double lon, String address);

    void onCompassChanged(boolean enabled);

    void useMapCenter(boolean fromPoint);

    void useMyLocation(boolean fromPoint);

    void pickFromHistory(boolean fromPoint);

    void onSwapPoints();

    void onRefresh();

    void fillStartPoint();

    void fillDestination();

    void onVisibilityChanged();

    boolean rebuildRoute();

    void onPointPickerClosed();

    void onDirectionsClosed();

    boolean onGenerateRoute();

}
