package com.beldario.appid1022.listeners;

import android.util.SparseArray;

import com.beldario.appid1022.objects.Marker;

import java.util.HashMap;

/**
 * Callbacks and queries around markers; several return booleans the caller branches on.
 */
public interface MarkerListener {

    void onAbort();

    void onYield();

    boolean isValid(String id);

    boolean isUnlocked();

    void onOpen();

    void onPress();

    void onReset();

    boolean isMuted();

    void onSelect();

    void onAzimuth();

    void onLoad();

    void onParamsReady(HashMap<String, String> params);

    boolean isRunning();

    void onIndexChanged(int index);

    boolean isActive();

    /**
     * Markers arrive in a SparseArray keyed by int, each a string-to-string map.
     */
    boolean onMarkersParsed(SparseArray<HashMap<String, String>> markers);

    boolean isMarkersValid(SparseArray<HashMap<String, String>> markers);

    boolean canHandle(String action);

    boolean hasKey(String id);

    void onMarkerUpdated(Marker marker);

    void onMarkerAdded(Marker marker);

    void onMarkerRemoved(Marker marker);
}
