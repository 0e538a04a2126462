/*
 * An immutable value: position, zoom and label are fixed by the constructor, and being
 * Serializable lets it travel on an intent as an extra.
 */
package com.beldario.appid1022.objects;

import java.io.Serializable;

/**
 * A point parsed from a link (SplashActivity): position, zoom and label, the label possibly null.
 * RegionBindHelper.openRegion puts it on the StartActivity intent as the Serializable extra
 * "my_geo_point"; nothing reads that extra back.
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
        // The label is stored as given, null included.
        this.label = label;
    }
}
