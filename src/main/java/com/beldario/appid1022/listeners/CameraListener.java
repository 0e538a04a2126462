/*
 * Callbacks for map camera control: centering, resetting, zooming, labels, following and compass.
 */
package com.beldario.appid1022.listeners;

public interface CameraListener {

    void onLabel(String label);

    void onCenter();

    void onReset();

    void onZoomIn();

    void onZoomOut();

    void setFollowing(boolean following);

    void setCompassEnabled(boolean compassEnabled);
}
