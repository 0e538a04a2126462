/*
 * Holds a map point's coordinates, display name and server id; the HashMap constructor reads a
 * database row, while the no-argument constructor plus setters build a point in code. name and
 * serverId are kept non-null, so callers can compare or store them without null checks.
 */
package com.beldario.appid1022.objects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Random;

/**
 * One point shown on the map: a place from the markers table or a point the user saved. It travels
 * between screens as a Serializable extra ("marker", "infowindow_marker").
 */
public class Marker implements Serializable {

    private static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;
    private String name = "";
    private String serverId = "";

    public Marker() {
    }

    /**
     * Builds a marker from a row keyed by MarkersTable.MAIN_COLUMNS. A missing row, latitude or
     * longitude throws NullPointerException (Double.parseDouble(null)), which callers catch.
     */
    public Marker(HashMap<String, String> data) {
        this.latitude = Double.parseDouble(data.get("latitude"));
        this.longitude = Double.parseDouble(data.get("longitude"));
        setName(data.get("name"));
        String id = data.get("server_id");
        // server_id is optional in the row, unlike the coordinates.
        this.serverId = id == null ? "" : id;
    }

    /**
     * Gives a point made on the device a random int server id, as MarkerSaveActivity does for user
     * points. It may be negative and is not checked for duplicates.
     */
    public void generateRandomId() {
        // Example: nextInt may return -1234567, stored as "-1234567"; each call makes a fresh
        // Random.
        this.serverId = String.valueOf(new Random().nextInt());
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Never null: a null name is kept as "".
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    /**
     * Never null; "" when the row had no server_id.
     */
    public String getServerId() {
        return serverId;
    }
}
