package com.beldario.appid1022.listeners;

public interface RouteListener {

    /**
     * A place chosen from the history in selection mode: its coordinates, its name, and whether
     * it is the route's start.
     */
    void onHistoryPointChosen(String latitude, String longitude, String name, boolean fromPoint);

    void onCatalogItemChosen();

    void closeCatalog();

    void clearCatalogPlaces();

    void onPlaceOpened();

    void onMapOpened(boolean success, String mapName);

    void openCatalogMap(String mapId);

    void openPlace(String serverId);
}
