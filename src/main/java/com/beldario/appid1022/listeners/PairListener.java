package com.beldario.appid1022.listeners;

public interface PairListener {

    /**
     * Receives the name and the id of the region that holds the point.
     */
    void onRegionFound(String name, String id);

}
