/*
 * Holds one geocoder result: an address and a position whose two coordinates are tracked
 * separately, so a caller can tell a real 0,0 from a coordinate that was never set. Each setter
 * raises its own flag, and nothing lowers it again.
 */
package com.beldario.appid1022.map_module.search;

/**
 * One address search result. A result may have an address but no position; hasPosition() tells
 * whether both coordinates were set.
 */
public class AddressItem {

    private String address = "";
    private double latitude;
    private double longitude;
    /**
     * Raised by setLatitude even when the value is 0; hasPosition needs this flag and hasLongitude
     * both raised, so both setters must have run.
     */
    private boolean hasLatitude = false;
    private boolean hasLongitude = false;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Meaningful only when hasPosition() is true; 0 otherwise.
     */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
        this.hasLatitude = true;
    }

    /**
     * Meaningful only when hasPosition() is true; 0 otherwise.
     */
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
        this.hasLongitude = true;
    }

    public boolean hasPosition() {
        return hasLatitude && hasLongitude;
    }
}
