package com.beldario.appid1022.objects;

import java.io.Serializable;

/**
 * A point to show once the map opens: position, zoom and label, as parsed from a link. It travels
 * as the Serializable extra "my_geo_point" and is handed on as the map screen's "latitude",
 * "longitude", "zoom" and "label" extras.
 */
public class MyGeoPoint implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double latitude;
    private final double longitude;
    private final int zoom;
    private final String label;

    public MyGeoPoint(double latitude, double longitude, int zoom, String label) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
        this.label = label;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * May be null, as the map screen's "label" extra may be.
     */
    public String getLabel() {
        return label;
    }
}
