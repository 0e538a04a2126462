package com.beldario.appid1022.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.View;

import com.beldario.appid1022.fragment.InfoWindowFragment;
import com.beldario.appid1022.helper.Prefs;
import com.beldario.appid1022.objects.Marker;

import java.util.HashMap;
import java.util.Locale;

/**
 * The map screen. It is started by SplashActivity and CopyDatabaseService with the point to show
 * (latitude, longitude, zoom, label). It receives marker details from MarkerServerApi and the
 * premium purchase callbacks from BillingHelper and the premium offer.
 */
public class SearchGlActivity extends InfoWindowBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marker details requested by the info window come back to this screen.
        MarkerServerApi.setListener(this);
    }

    /**
     * The info window added under the tag "InfoWindowActivity", or null.
     */
    private InfoWindowFragment findInfoWindow() {
        Fragment fragment = fragmentManager.findFragmentByTag("InfoWindowActivity");
        return fragment instanceof InfoWindowFragment ? (InfoWindowFragment) fragment : null;
    }

    /**
     * The marker shown in the info window, or null.
     */
    private Marker getShownMarker() {
        InfoWindowFragment infoWindowFragment = findInfoWindow();
        return infoWindowFragment == null ? null : infoWindowFragment.getMarker();
    }

    // ActionListener

    /**
     * Re-checks the offline map, as after an unzip: the download toolbar, the map state and the
     * map itself.
     */
    @Override
    public void onAction() {
        onCreated();
        updateState(getCurrentState());
        refreshViews();
    }

    // NavigationListener: the premium offer and the purchase callbacks

    /**
     * "Buy" on the premium offer; the page the offer was opened at is passed on.
     */
    @Override
    public void onStepChanged(int index) {
        requestDownload(index);
    }

    /**
     * The premium offer was cancelled, or a purchase went through: the offer closes.
     */
    @Override
    public void onAvoidanceChanged() {
        mapView.closeDialogs();
    }

    /**
     * The user is premium: no ads.
     */
    @Override
    public void onRerouteStarted() {
        if (viewHolder.adsContainer != null) {
            viewHolder.adsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The user is premium: the premium offer is not needed any more.
     */
    @Override
    public void onWaypointReached() {
        mapView.closeDialogs();
    }

    /**
     * After a purchase: the map is redrawn.
     */
    @Override
    public void onPremiumStart() {
        refreshViews();
    }

    /**
     * After a purchase: the info window is redrawn, so its pages show the full version.
     */
    @Override
    public void onPremiumStop() {
        onLoad();
    }

    // ProgressListener

    /**
     * Shows the progress in the download toolbar's info line.
     */
    @Override
    public void onProgress(int percents) {
        if (infoText != null) {
            infoText.setText(String.format(Locale.getDefault(), "%d%%", percents));
        }
    }

    // InfoWindowBaseActivity

    /**
     * The info window was closed: the map is redrawn without it.
     */
    @Override
    public void onInfoWindowHidden() {
        refreshViews();
    }

    // MarkerListener

    /**
     * Drops the pending details request of the shown marker.
     */
    @Override
    public void onAbort() {
        Marker marker = getShownMarker();
        if (marker != null) {
            MarkerServerApi.cancelRequest(marker.getServerId());
        }
    }

    /**
     * Nothing on the map screen sends this; no action.
     */
    @Override
    public void onYield() {
    }

    /**
     * Full texts are for premium users.
     */
    @Override
    public boolean isUnlocked() {
        return Prefs.isPremium();
    }

    /**
     * Forgets the point passed in the intent extras.
     */
    @Override
    public void onReset() {
        resetExtras();
    }

    /**
     * Nothing on the map screen sends this; no action.
     */
    @Override
    public void onSelect() {
    }

    /**
     * Nothing on the map screen sends this; no action.
     */
    @Override
    public void onAzimuth() {
    }

    /**
     * Opens the info window for a marker given as a row of the markers table.
     */
    @Override
    public void onParamsReady(HashMap<String, String> params) {
        openMarkerFromData(params);
    }

    /**
     * True while the info window waits for a marker's details (state 3).
     */
    @Override
    public boolean isRunning() {
        InfoWindowFragment infoWindowFragment = findInfoWindow();
        return infoWindowFragment != null && infoWindowFragment.getState() == 3;
    }

    /**
     * The "get full version" button of an info window page: the premium offer opens at that page.
     */
    @Override
    public void onIndexChanged(int index) {
        mapView.showPremiumOffer(index);
    }

    /**
     * True while the info window is open (loading or shown).
     */
    @Override
    public boolean isActive() {
        return isInfoWindowOpen();
    }

    @Override
    public boolean isMarkersValid(SparseArray<HashMap<String, String>> markers) {
        return markers != null && markers.size() > 0;
    }

    /**
     * True when the given server id is the one of the marker in the info window.
     */
    @Override
    public boolean hasKey(String id) {
        Marker marker = getShownMarker();
        return marker != null && id != null && id.equals(marker.getServerId());
    }

    /**
     * A marker was changed elsewhere: the info window takes its new name if it shows it, and the
     * map label is refreshed.
     */
    @Override
    public void onMarkerUpdated(Marker marker) {
        if (marker == null) {
            return;
        }
        InfoWindowFragment infoWindowFragment = findInfoWindow();
        if (infoWindowFragment != null && hasKey(marker.getServerId())) {
            infoWindowFragment.setName(marker.getName());
        }
        refreshMarkerName();
    }

    /**
     * A marker was removed: its info window, if open, is closed.
     */
    @Override
    public void onMarkerRemoved(Marker marker) {
        if (marker != null && hasKey(marker.getServerId()) && isInfoWindowOpen()) {
            onPress();
        }
    }
}
