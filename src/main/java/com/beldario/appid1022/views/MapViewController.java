/*
 * Connects the map screen's buttons and fragments to the map inside the view holder. setupViews
 * and then setupControls are called once. Every button goes through setClick, which reads the
 * shared blocked flag at tap time. Every map action fetches the map again through getMap.
 * setBlocked switches both the buttons and the map's gesture layer, and the back-stack listener
 * installed in setupControls lifts a block when the last pop-up leaves. The premium offer is a
 * single tagged fragment, which showPremiumOffer and closeDialogs add and remove through commit.
 */
package com.beldario.appid1022.views;

import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.beldario.appid1022.R;
import com.beldario.appid1022.activities.BaseControlActivity;
import com.beldario.appid1022.fragment.ProFragment;
import com.beldario.appid1022.helper.Prefs;
import com.beldario.appid1022.holder.MapViewHolder;
import com.beldario.appid1022.map_module.MyLocationManager;

import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.layers.AbstractMapEventLayer;
import org.oscim.map.Map;

/**
 * Drives the map screen's own controls: the round buttons over the map, the premium offer shown
 * over it, and the blocked/enabled state while a pop-up covers it.
 * <p>
 * The map is looked up on each use, as the map view inside the holder's map container: the activity
 * replaces that view (and its map) when it opens an offline map.
 */
public class MapViewController {

    static final String TAG = "MapViewController";

    /**
     * Tag of the premium offer fragment in map_frame_container.
     */
    public static final String PRO_FRAGMENT_TAG = "ProFragment";

    /**
     * Scale steps of the zoom buttons: one zoom level each.
     */
    private static final double ZOOM_STEP = 2.0;

    /**
     * Zoom level used when the map jumps to the user's position from further out.
     */
    private static final int MY_POSITION_ZOOM = 15;

    /**
     * Zoom level used when the map returns to the app's own region.
     */
    private static final int MY_MAP_ZOOM = 11;

    private final BaseControlActivity activity;
    private final MapViewHolder holder;
    private final int colour;
    /**
     * Shared by the click wrappers, setBlocked and the back-stack listener. While true, taps on
     * the buttons do nothing.
     */
    private boolean blocked = false;

    /**
     * colour is an ARGB value, and 0 leaves the views' own backgrounds. Any holder view may be
     * null, and every use checks for that.
     */
    public MapViewController(BaseControlActivity activity, MapViewHolder holder, int colour) {
        this.activity = activity;
        this.holder = holder;
        this.colour = colour;
    }

    /**
     * Applies the primary colour and the start visibility of the views. Runs before the map
     * background is set and before setupControls.
     */
    public void setupViews() {
        if (holder.toolbar != null) {
            // A zero colour leaves the toolbar's layout background in place.
            if (colour != 0) {
                holder.toolbar.setBackgroundColor(colour);
            }
            activity.setSupportActionBar(holder.toolbar);
        }
        // The round buttons keep their icons' own colours, which tell them apart; 0 means no colour.
        if (colour != 0) {
            if (holder.backToMyMap != null) {
                holder.backToMyMap.setBackgroundColor(colour);
            }
        }
        // The "back to my map" card is for a related map only; search results appear on a search.
        setVisibility(holder.relationsCard, View.GONE);
        setVisibility(holder.searchResults, View.GONE);
        setVisibility(holder.noSearchResults, View.GONE);
    }

    /**
     * Wires the buttons to the map: zoom in and out, my position, compass (north up), 3D (tilt)
     * and back to my map. A blocked controller ignores them.
     */
    public void setupControls() {
        setClick(holder.plus, new Runnable() {
            @Override
            public void run() {
                // Factor 2 doubles the scale. At level 12 (scale 4096) the map goes to 8192, which
                // is level 13.
                zoomBy(ZOOM_STEP);
            }
        });
        setClick(holder.minus, new Runnable() {
            @Override
            public void run() {
                // Factor 0.5 halves the scale, one level out.
                zoomBy(1 / ZOOM_STEP);
            }
        });
        setClick(holder.myPosition, new Runnable() {
            @Override
            public void run() {
                moveToMyPosition();
            }
        });
        setClick(holder.compass, new Runnable() {
            @Override
            public void run() {
                resetBearing();
            }
        });
        setClick(holder.threeD, new Runnable() {
            @Override
            public void run() {
                toggleTilt();
            }
        });
        setClick(holder.backToMyMap, new Runnable() {
            @Override
            public void run() {
                backToMyMap();
            }
        });
        // The pop-ups that block the map go on the back stack and leave by popBackStack; once none
        // is left, the map is free again.
        activity.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The block is lifted only when the stack is empty. Popping one of two stacked
                // pop-ups therefore keeps the map blocked.
                if (blocked && activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    setBlocked(false);
                }
            }
        });
    }

    /**
     * Shows the premium offer at the given page (0-3) over the map. An offer already shown is
     * replaced, so there is never more than one.
     */
    public void showPremiumOffer(int page) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The tag keeps at most one offer. When the shown offer's "position" argument already
        // equals page, nothing is rebuilt.
        Fragment current = fragmentManager.findFragmentByTag(PRO_FRAGMENT_TAG);
        if (current != null && current.getArguments() != null
                && current.getArguments().getInt("position", -1) == page) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The old offer is removed in the same transaction that adds the new one, so both changes
        // apply together.
        if (current != null) {
            transaction.remove(current);
        }
        transaction.add(R.id.map_frame_container, ProFragment.newInstance(page), PRO_FRAGMENT_TAG);
        commit(transaction);
    }

    /**
     * Removes the premium offer, if shown.
     */
    public void closeDialogs() {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment current = fragmentManager.findFragmentByTag(PRO_FRAGMENT_TAG);
        if (current != null) {
            // No offer shown is not an error, so the call may be repeated.
            commit(fragmentManager.beginTransaction().remove(current));
        }
    }

    /**
     * True when a map exists and holds more than its event layer, i.e. a map source is loaded.
     */
    public boolean isMapReady() {
        Map map = getMap();
        // This is false both before a map view exists and while only the event layer is present. A
        // layer count of 2 is the first ready value.
        return map != null && map.layers().size() > 1;
    }

    /**
     * Blocks or frees the map and its buttons, e.g. while a pop-up covers the map. A block ends by
     * itself when the fragment back stack becomes empty (see setupControls).
     */
    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
        // circle is disabled with the others, although setupControls wires no action to it. Null
        // entries are skipped.
        View[] controls = {holder.plus, holder.minus, holder.circle, holder.myPosition, holder.compass,
                holder.threeD, holder.backToMyMap};
        for (View control : controls) {
            if (control != null) {
                control.setEnabled(!blocked);
            }
        }
        // Gestures are switched off on the map itself, because disabled buttons alone would still
        // let touch pan, zoom, rotate and tilt. With no map yet, only the buttons change.
        Map map = getMap();
        if (map != null) {
            AbstractMapEventLayer events = map.getEventLayer();
            if (events != null) {
                events.enableMove(!blocked);
                events.enableZoom(!blocked);
                events.enableRotation(!blocked);
                events.enableTilt(!blocked);
            }
        }
    }

    /**
     * Sets whether the online map is in use; false once an offline map is on the device. Kept in
     * BaseControlActivity.mapsEnabled.
     */
    public void setMapEnabled(boolean enabled) {
        // A static field, so the value is seen by every BaseControlActivity, not just this
        // controller's.
        BaseControlActivity.mapsEnabled = enabled;
    }

    /**
     * Clears the map's surroundings for a marker's info window: hides the search results and the
     * big buttons.
     */
    public void clearMap() {
        setVisibility(holder.searchResults, View.GONE);
        setVisibility(holder.noSearchResults, View.GONE);
        // Only visibility changes. restoreMap brings back the big buttons but leaves both search
        // result views hidden.
        setVisibility(holder.bigCircles, View.GONE);
    }

    /**
     * Shows a message over the map (a long toast).
     */
    public void showMessage(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Undoes clearMap once the info window is hidden: the big buttons come back.
     */
    public void restoreMap() {
        setVisibility(holder.bigCircles, View.VISIBLE);
    }

    /**
     * The current map: the one of the map view inside the map container, or null.
     */
    private Map getMap() {
        MapView mapView = findMapView(holder.mapContainer);
        return mapView == null ? null : mapView.map();
    }

    /**
     * OpenGlMapActivity adds the map view as the first child of the map container.
     */
    private static MapView findMapView(ViewGroup container) {
        // Null when the container is missing or empty, or when its first child is some other view.
        View view = container == null ? null : container.getChildAt(0);
        return view instanceof MapView ? (MapView) view : null;
    }

    private void zoomBy(double factor) {
        Map map = getMap();
        if (map == null) {
            return;
        }
        // The position is read, changed and written back in one step. Without a map, the tap does
        // nothing.
        MapPosition position = map.getMapPosition();
        // The viewport keeps the scale within the map's limits.
        position.setScale(position.getScale() * factor);
        map.setMapPosition(position);
    }

    private void resetBearing() {
        Map map = getMap();
        if (map == null) {
            return;
        }
        MapPosition position = map.getMapPosition();
        // Bearing 0 puts north at the top. Scale, tilt and centre stay as they were.
        position.setBearing(0);
        map.setMapPosition(position);
    }

    /**
     * Flat map to the steepest tilt the viewport allows, and back.
     */
    private void toggleTilt() {
        Map map = getMap();
        if (map == null) {
            return;
        }
        MapPosition position = map.getMapPosition();
        // Any tilt above 0, even a slight one from a gesture, counts as tilted and goes flat. A
        // flat map goes to getMaxTilt.
        position.setTilt(position.getTilt() > 0 ? 0 : map.viewport().getMaxTilt());
        map.setMapPosition(position);
    }

    private void moveToMyPosition() {
        Map map = getMap();
        if (map == null) {
            return;
        }
        // A new MyLocationManager is created on each tap and asked once. A null result means no
        // fix, and a message is shown instead of a move.
        Location location = new MyLocationManager(activity, "").getLocation();
        if (location == null) {
            showMessage("Location is not available");
            return;
        }
        MapPosition position = map.getMapPosition();
        position.setPosition(location.getLatitude(), location.getLongitude());
        // The scale of zoom level z is 2^z.
        if (position.getScale() < (1 << MY_POSITION_ZOOM)) {
            // The zoom is only raised. At level 13 the map goes to level 15, while at level 17 it
            // keeps its zoom and is only recentred.
            position.setZoomLevel(MY_POSITION_ZOOM);
        }
        map.setMapPosition(position);
    }

    /**
     * Centres the map on the app's own region (the middle of the stored map borders) and hides
     * the "back to my map" card.
     */
    private void backToMyMap() {
        // The card is hidden before the map check, so the tap always dismisses it, even when no
        // map exists.
        setVisibility(holder.relationsCard, View.GONE);
        Map map = getMap();
        if (map == null) {
            return;
        }
        try {
            // All four borders must parse. One failure leaves the position untouched, because
            // nothing is written until the end.
            double left = Double.parseDouble(Prefs.getLeftBorder());
            double right = Double.parseDouble(Prefs.getRightBorder());
            double top = Double.parseDouble(Prefs.getTopBorder());
            double bottom = Double.parseDouble(Prefs.getBottomBorder());
            MapPosition position = map.getMapPosition();
            // The centre is the midpoint of each pair. Left 10, right 20, top 50 and bottom 40
            // give latitude 45 and longitude 15.
            position.setPosition((top + bottom) / 2, (left + right) / 2);
            // Level 11 is set however close or far the map was.
            position.setZoomLevel(MY_MAP_ZOOM);
            map.setMapPosition(position);
        } catch (NullPointerException | NumberFormatException e) {
            // No borders stored yet: the map stays where it is.
            Log.d(TAG, "No map borders: " + e.getMessage());
        }
    }

    private void setClick(View view, final Runnable action) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read at tap time, so setBlocked takes effect without rewiring
                // listeners.
                if (!blocked) {
                    action.run();
                }
            }
        });
    }

    private static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Commits at once where possible, so a second call finds the fragment by its tag; while the
     * fragment manager is busy the commit is queued instead.
     */
    private static void commit(FragmentTransaction transaction) {
        try {
            transaction.commitNowAllowingStateLoss();
        } catch (IllegalStateException e) {
            // Both paths allow state loss, so a commit made after the activity saved its state
            // does not throw.
            transaction.commitAllowingStateLoss();
        }
    }
}
