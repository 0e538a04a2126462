package com.beldario.appid1022.listeners;

import android.util.SparseArray;

import com.beldario.appid1022.objects.Marker;

import java.util.HashMap;

/**
 * Callbacks of the info window and of the marker details requests.
 */
public interface MarkerListener {

    void onAbort();

    void onYield();

    boolean onDescriptionLoaded(String description);

    boolean isUnlocked();

    void onNoConnection();

    void hideInfoWindow();

    void onReset();

    boolean onNoDetails();

    void onSelect();

    void onAzimuth();

    void refreshInfoWindow();

    void onParamsReady(HashMap<String, String> params);

    boolean isRunning();

    void onFullVersionClicked(int page);

    boolean isActive();

    /**
     * The details' pictures arrive in a SparseArray keyed by int, each a string-to-string map.
     */
    boolean onPicsLoaded(SparseArray<HashMap<String, String>> pics);

    boolean isMarkersValid(SparseArray<HashMap<String, String>> markers);

    boolean setInfoWindowId(String serverId);

    boolean hasKey(String id);

    void onMarkerUpdated(Marker marker);

    void onEditMarker(Marker marker);

    void onMarkerRemoved(Marker marker);
}
