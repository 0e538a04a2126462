/*
 * Host side of turn-by-turn guidance: it supplies GraphHopper instructions, the location and
 * on-route checks, and receives speech text and guidance end.
 */
package com.beldario.appid1022.listeners;

import android.location.Location;

import com.graphhopper.util.InstructionList;

public interface GuidanceListener {

    void onSpeak(String text);

    InstructionList getInstructions();

    Location getLocation();

    boolean isOnRoute(Location location);

    void onGuidanceEnd();

    boolean rebuildRoute();

    void setMuted(boolean muted);

    void useMyLocation(boolean fromPoint);
}
