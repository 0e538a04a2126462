/*
 * Adds a marker info window, an InfoWindowFragment tagged "InfoWindowActivity" in
 * map_frame_container, on top of the popup and map screen. Opening a marker clears the map, shows
 * the marker in the fragment in the loading state and asks MarkerServerApi for its details. The
 * description, photo and content id callbacks hand their results to the fragment when it is
 * attached. Hiding restores the map and marks the window hidden, and Back closes an open window
 * first. The window state and marker are saved with the instance and reopened after restore.
 * Connectivity broadcasts refresh the connection state from onCreate until onDestroy.
 */
package com.beldario.appid1022.activities;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.widget.Toast;

import com.beldario.appid1022.R;
import com.beldario.appid1022.database.UserTable;
import com.beldario.appid1022.fragment.InfoWindowFragment;
import com.beldario.appid1022.helper.LogUtils;
import com.beldario.appid1022.listeners.AnalyticsListener;
import com.beldario.appid1022.listeners.MarkerListener;
import com.beldario.appid1022.objects.Marker;

import java.util.HashMap;

public abstract class InfoWindowBaseActivity extends PopUpBaseActivity implements AnalyticsListener, MarkerListener {

    protected SparseArray<HashMap<String, String>> markers;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private BroadcastReceiver connectivityReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment manager restores attached fragments after the activity is recreated, so
        // adding only when no fragment has the tag avoids a second copy.
        if (getInfoWindowFragment() == null) {
            LogUtils.debug("InfoWindowActivity", "Create fragment");
            InfoWindowFragment infoWindowFragment = InfoWindowFragment.newInstance(primaryColor, mapName, "", mapKey, mapType);

            FragmentTransaction fTransaction = fragmentManager.beginTransaction();
            fTransaction.add(R.id.map_frame_container, infoWindowFragment, "InfoWindowActivity");
            // commitAllowingStateLoss does not throw when the state is already saved; in that case
            // the add can be lost on restore.
            fTransaction.commitAllowingStateLoss();
        }
        connectivityReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Any connectivity broadcast triggers updateConnectionState, whatever the new
                // state is.
                updateConnectionState();
            }
        };
        this.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreInfoWindow(savedInstanceState);
    }

    private void restoreInfoWindow(final Bundle savedState) {
        if (savedState == null) {
            return;
        }
        // A saved STATE_HIDDEN skips the lookup; any other saved state uses whatever fragment is
        // attached under the tag now.
        InfoWindowFragment infoWindow = savedState.getInt("infowindow_state") == InfoWindowFragment.STATE_HIDDEN ? null
                : getInfoWindowFragment();
        // A window never opened saves no marker: there is nothing to reopen.
        if (infoWindow == null || savedState.getSerializable("infowindow_marker") == null) {
            return;
        }
        // The reopen runs one second later on a Handler tied to the calling thread, through
        // showMarkerInfo, so the map is cleared first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showMarkerInfo((Marker) savedState.getSerializable("infowindow_marker"));
            }
        }, 1000);
    }

    /**
     * Returns null when nothing is attached under the tag, so each caller below checks for null.
     */
    protected InfoWindowFragment getInfoWindowFragment() {
        return (InfoWindowFragment) fragmentManager.findFragmentByTag("InfoWindowActivity");
    }

    /**
     * Returns true whether or not a fragment took the text, while onPicsLoaded and setInfoWindowId
     * return false when there is none.
     */
    @Override
    public boolean onDescriptionLoaded(String data) {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment != null) {
            infoWindowFragment.setDescription(data);
        }
        return true;
    }

    private void showMarkerInfo(Marker marker) {
        // Restored markers and newly chosen ones both clear the map view before the window opens.
        mapView.clearMap();
        openInfoWindow(marker);
    }

    @Override
    public abstract void onInfoWindowHidden();

    @Override
    public void refreshInfoWindow() {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment != null) {
            infoWindowFragment.refresh();
        }
    }

    @Override
    public boolean onNoDetails() {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment != null) {
            infoWindowFragment.stopLoading();
        }

        return true;
    }

    /**
     * If the Marker constructor throws a NullPointerException on this data, a toast is shown and
     * no window opens.
     */
    protected void openMarkerFromData(HashMap<String, String> markerData) {
        Marker marker;
        try {
            marker = new Marker(markerData);
        } catch (NullPointerException exception) {
            Toast.makeText(this, "Error. Marker is null.", Toast.LENGTH_LONG).show();
            return;
        }
        showMarkerInfo(marker);
    }

    private void openInfoWindow(Marker marker) {
        // The event is logged before the fragment check, so it is counted even when there is no
        // window.
        analytics.logEvent("openInfoWindowFragment", new Bundle());
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment == null) {
            return;
        }
        // Order: hide, load the marker, set the loading state, then drop any pending request for
        // this server id before a new fetch in the persisted language.
        setInfoWindowVisible(false);
        infoWindowFragment.showMarker(marker);
        infoWindowFragment.setState(InfoWindowFragment.STATE_LOADING);
        MarkerServerApi.cancelRequest(marker.getServerId());
        String language = appHelper.getPersistLang();
        LogUtils.debug("InfoWindowActivity", "lang: " + language);
        MarkerServerApi.fetchInfo(marker.getServerId(), language);
    }

    @Override
    public boolean onPicsLoaded(SparseArray<HashMap<String, String>> data) {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment == null) {
            return false;
        }
        infoWindowFragment.setPhotos(data);
        return true;
    }

    @Override
    public boolean setInfoWindowId(String id) {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment == null) {
            return false;
        }
        infoWindowFragment.setContentId(id);
        return true;
    }

    /**
     * @return true if popup visible
     */
    protected boolean isInfoWindowOpen() {
        // Open means loading or open; hidden and any other state count as closed.
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();

        if (infoWindowFragment == null) {
            return false;
        }

        return infoWindowFragment.getState() == InfoWindowFragment.STATE_OPEN || infoWindowFragment.getState() == InfoWindowFragment.STATE_LOADING;
    }

    @Override
    public void onEditMarker(Marker marker) {
        // Request code 647 links this launch to the result branch in onActivityResult.
        Intent intent = new Intent(this, EditPointActivity.class);
        intent.putExtra("marker", marker);
        startActivityForResult(intent, 647);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful edit that returns data is handled, and a missing fragment ends it
        // before anything is written to the database.
        if (requestCode == 647 && resultCode == RESULT_OK && data != null) {
            InfoWindowFragment infoWindowFragment = getInfoWindowFragment();

            if (infoWindowFragment == null) {
                return;
            }

            Marker changedMarker = (Marker) data.getSerializableExtra("marker");

            UserTable userTable = new UserTable(this);
            ContentValues cv = new ContentValues();
            cv.put("name", changedMarker.getName());
            // Renames every UserTable row whose server_id matches the edited marker; the
            // connection is closed before the UI is updated.
            userTable.update(cv, "server_id=?", new String[]{changedMarker.getServerId()});

            userTable.closeDatabase();

            infoWindowFragment.setName(changedMarker.getName());

            // The name shown in the window is set first, then refreshMarkerName runs.
            refreshMarkerName();
            Toast.makeText(this, "Saved", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onNoConnection() {
        mapView.showMessage(getString(R.string.no_internet_connection));
    }


    @Override
    public void hideInfoWindow() {
        analytics.logEvent("hideInfoWindow", new Bundle());
        // The map is restored even when the fragment is missing.
        mapView.restoreMap();
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment == null) {
            return;
        }
        // The hidden state is what onSaveInstanceState stores, so a window hidden here is not
        // reopened by restoreInfoWindow.
        infoWindowFragment.setState(InfoWindowFragment.STATE_HIDDEN);
        infoWindowFragment.hide();
        // Subclasses are told through onInfoWindowHidden only after the fragment is hidden.
        onInfoWindowHidden();
    }

    protected void popInfoWindowFragment() {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();

        if (infoWindowFragment == null) {
            return;
        }
        // Pops the fragment manager's top back-stack entry, and only while the fragment is
        // attached.
        if (infoWindowFragment.isAdded()) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Passes the flag to the fragment when it exists; openInfoWindow uses it to hide the window
     * before the new marker loads.
     */
    private void setInfoWindowVisible(boolean visible) {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment != null) {
            infoWindowFragment.setVisible(visible);
        }
    }

    @Override
    public void onBackPressed() {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        // Back closes an open window (loading or open) instead of leaving the screen.
        if (infoWindowFragment != null && (infoWindowFragment.getState() == InfoWindowFragment.STATE_OPEN || infoWindowFragment.getState() == InfoWindowFragment.STATE_LOADING)) {
            hideInfoWindow();
        } else {
            // Otherwise the call goes to PopUpBaseActivity.onBackPressed, which deals with a
            // visible popup before passing the call on.
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate.
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        // Nothing is saved when no fragment is attached; restore then reads 0 from getInt and a
        // null marker, and reopens nothing.
        if (infoWindowFragment != null) {
            outState.putInt("infowindow_state", infoWindowFragment.getState());
            outState.putSerializable("infowindow_marker", infoWindowFragment.getMarker());
        }
    }

}
