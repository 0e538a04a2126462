/*
 * Runs the main map screen on top of the info-window, marker-saving and map base classes. It adds
 * a map catalog with a place list, point-to-point offline routing with spoken guidance, and a
 * search that combines offline places with online addresses. Each fragment is found by its tag in
 * fragmentManager, so at most one of each is open. The two route points survive a rotation through
 * the saved state, while the router object is carried over as the non-configuration instance.
 * Location updates run only while the navigator fragment exists and the screen is resumed.
 */
package com.beldario.appid1022.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.beldario.appid1022.R;
import com.beldario.appid1022.binder_module.NewBindActivity;
import com.beldario.appid1022.binder_module.RegionBindActivity;
import com.beldario.appid1022.database.EasySearchHistoryTable;
import com.beldario.appid1022.database.MarkersTable;
import com.beldario.appid1022.database.MarkersVirtualTable;
import com.beldario.appid1022.fragment.CatalogFragment;
import com.beldario.appid1022.fragment.GetDirectionFragment;
import com.beldario.appid1022.fragment.InfoWindowFragment;
import com.beldario.appid1022.fragment.NavigatorFragment;
import com.beldario.appid1022.helper.BingKeys;
import com.beldario.appid1022.helper.LogUtils;
import com.beldario.appid1022.helper.Prefs;
import com.beldario.appid1022.helper.Settings;
import com.beldario.appid1022.listeners.GuidanceListener;
import com.beldario.appid1022.listeners.MapStateListener;
import com.beldario.appid1022.listeners.RouteListener;
import com.beldario.appid1022.map_module.MyLocationManager;
import com.beldario.appid1022.map_module.search.AddressItem;
import com.beldario.appid1022.navigator.OfflineRouter;
import com.beldario.appid1022.network.AddressSearchApi;
import com.beldario.appid1022.network.Helper;
import com.beldario.appid1022.network.address_search.BingResultParser;
import com.beldario.appid1022.network.address_search.YandexResultParser;
import com.beldario.appid1022.objects.Marker;
import com.graphhopper.util.InstructionList;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

/**
 * The map screen. It is started by SplashActivity and CopyDatabaseService with the point to show
 * (latitude, longitude, zoom, label). It receives marker details from MarkerServerApi and the
 * premium purchase callbacks from BillingHelper and the premium offer.
 */
public class SearchGlActivity extends InfoWindowBaseActivity
        implements RouteListener, MapStateListener, GuidanceListener {

    // Map catalog, directions and guidance: CatalogFragment (RouteListener), GetDirectionFragment
    // (MapStateListener) and NavigatorFragment (GuidanceListener), opened from the toolbar.

    private static final String CATALOG_TAG = "CatalogFragment";
    /**
     * These tags are both the fragment tags and the back-stack entry names, so closeFragment can
     * pop each one by name.
     */
    private static final String DIRECTIONS_TAG = "GetDirectionFragment";
    private static final String NAVIGATOR_TAG = "NavigatorFragment";

    /**
     * Kept over a rotation (onRetainCustomNonConfigurationInstance), so guidance goes on with the
     * same route; made for the graph folder of the current offline map on the first route.
     */
    private OfflineRouter router;
    private TextToSpeech textToSpeech;
    /**
     * Set through setMuted from the navigator and checked on every onSpeak.
     */
    private boolean speechMuted = false;
    /**
     * null until a point is chosen. Setting null through setRoutePoint also resets the matching
     * name to the button's default label.
     */
    private GeoPoint routeFrom;
    private String routeFromName = "";
    private GeoPoint routeTo;
    private String routeToName = "";
    /**
     * The places of the catalog map shown in the results list, keyed by list position.
     */
    private SparseArray<HashMap<String, String>> catalogPlaces;
    /**
     * The search's results shown in the results list, keyed by list position: the places, then
     * the addresses.
     */
    private SparseArray<HashMap<String, String>> searchRows;
    /**
     * My location; its updates run only while the guidance panel is shown, and go to the panel.
     */
    private MyLocationManager myLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because it uses viewHolder and fragmentManager from the base
        // classes.
        setUpRouting(savedInstanceState);
        // Marker details requested by the info window come back to this screen.
        MarkerServerApi.setListener(this);
        // The menu (offline map name, url, size and the city's borders) is fetched on each opening,
        // not again after a rotation.
        if (savedInstanceState == null) {
            // When savedInstanceState is null this is a fresh start, not a recreation.
            refreshMapInfo();
        }
        viewHolder.circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePointAtMyLocation();
            }
        });
    }

    /**
     * The circle button: a user point at my location, then EditPointActivity to name it.
     */
    private void savePointAtMyLocation() {
        // lastLocation is refreshed just before the marker is built. A null marker stops here with
        // a message, and nothing is saved.
        lastLocation = getLocation();
        Marker marker = createMarkerAtLocation();
        if (marker == null) {
            mapView.showMessage("Location is not available");
            return;
        }
        // The point is saved first, with no description and its coordinates as strings. The editor
        // then opens on the same marker, so cancelling the rename keeps the name it was created
        // with.
        saveUserPoint(marker.getServerId(), marker.getName(), null, String.valueOf(marker.getLatitude()),
                String.valueOf(marker.getLongitude()));
        onEditMarker(marker);
    }

    /**
     * The marker shown in the info window, or null.
     */
    private Marker getShownMarker() {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        return infoWindowFragment == null ? null : infoWindowFragment.getMarker();
    }

    // ActionListener

    /**
     * Re-checks the offline map, as after an unzip: the download toolbar, the map state and the
     * map itself.
     */
    @Override
    public void onAction() {
        // The order matters: the toolbar is updated first, then updateState reapplies the current
        // state, which opens a newly present map file unless the state is STATE_OFFLINE, and the
        // map is redrawn last.
        updateDownloadToolbar();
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
     * The premium offer was cancelled, or a purchase went through: the offer closes, and the
     * interstitial shows where ads are allowed (not after a purchase).
     */
    @Override
    public void onAvoidanceChanged() {
        mapView.closeDialogs();
        showAd();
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
        refreshInfoWindow();
    }

    // ProgressListener

    /**
     * Shows the progress in the download toolbar's info line.
     */
    @Override
    public void onProgress(int percents) {
        if (infoText != null) {
            // For example, 42 is shown as "42%", with digits formatted for the default locale.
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
            // Uses the same server-id key that fetchInfo stored the call under; no marker means
            // there is nothing to cancel.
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
     * True while the info window waits for a marker's details.
     */
    @Override
    public boolean isRunning() {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        return infoWindowFragment != null && infoWindowFragment.getState() == InfoWindowFragment.STATE_LOADING;
    }

    /**
     * The "get full version" button of an info window page: the premium offer opens at that page.
     */
    @Override
    public void onFullVersionClicked(int page) {
        mapView.showPremiumOffer(page);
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
        // Any non-empty result counts as valid; null or zero rows do not.
        return markers != null && markers.size() > 0;
    }

    /**
     * True when the given server id is the one of the marker in the info window.
     */
    @Override
    public boolean hasKey(String id) {
        Marker marker = getShownMarker();
        // Calling equals on id avoids a null pointer when the marker has no server id, and a null
        // id never matches.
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
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        // hasKey compares against the marker in the info window, so an update to another marker
        // leaves the window's name alone but still refreshes the map.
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
        // The window is closed only when it is open and showing this exact marker; a removal of
        // any other marker changes nothing.
        if (marker != null && hasKey(marker.getServerId()) && isInfoWindowOpen()) {
            hideInfoWindow();
        }
    }

    // Map catalog, directions and guidance: the host's side

    private void setUpRouting(Bundle savedInstanceState) {
        // Non-null only when the screen is recreated after a configuration change; it is the
        // router returned by onRetainCustomNonConfigurationInstance.
        Object retained = getLastCustomNonConfigurationInstance();
        if (retained instanceof OfflineRouter) {
            router = (OfflineRouter) retained;
        }
        // A new manager is made on every creation; its periodic updates are started only by
        // startGuidance.
        myLocation = new MyLocationManager(this, "");
        myLocation.setListener(new MyLocationManager.FixListener() {
            @Override
            public void onFix(Location location) {
                lastLocation = location;
                NavigatorFragment navigator = (NavigatorFragment) fragmentManager.findFragmentByTag(NAVIGATOR_TAG);
                // A fix is passed on only to a navigator whose view exists. Earlier fixes still
                // update lastLocation.
                if (navigator != null && navigator.getView() != null) {
                    navigator.onLocationChanged(location);
                }
            }
        });
        // Points are restored from [latitude, longitude] arrays. An absent key leaves the field
        // null, and a missing name reads as empty.
        if (savedInstanceState != null) {
            routeFrom = readPoint(savedInstanceState, "route_from");
            routeFromName = savedInstanceState.getString("route_from_name", "");
            routeTo = readPoint(savedInstanceState, "route_to");
            routeToName = savedInstanceState.getString("route_to_name", "");
        }
        viewHolder.searchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Catalog places are checked first. After a search catalogPlaces is null, because
                // onPostExecute clears it, so the tapped row comes from searchRows.
                HashMap<String, String> place = catalogPlaces == null ? null : catalogPlaces.get(position);
                if (place != null) {
                    openMarkerFromData(place);
                } else if (searchRows != null && searchRows.get(position) != null) {
                    openSearchResult(searchRows.get(position));
                }
            }
        });
    }

    private static GeoPoint readPoint(Bundle bundle, String key) {
        double[] point = bundle.getDoubleArray(key);
        // Index 0 is the latitude and index 1 the longitude, matching how onSaveInstanceState
        // writes them.
        return point == null ? null : new GeoPoint(point[0], point[1]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class adds its items first; the search view is added before the routing and
        // map-list items.
        super.onCreateOptionsMenu(menu);
        addSearch(menu);
        menu.add(Menu.NONE, R.id.menu_catalog, Menu.NONE, R.string.directions_menu_catalog)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.id.menu_directions, Menu.NONE, R.string.directions_menu_route)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.id.menu_cities, Menu.NONE, R.string.offline_maps);
        menu.add(Menu.NONE, R.id.menu_regions, Menu.NONE, R.string.binder_menu_regions);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_catalog) {
            openCatalog(false, false);
            return true;
        }
        if (item.getItemId() == R.id.menu_directions) {
            openDirections();
            return true;
        }
        if (item.getItemId() == R.id.menu_cities || item.getItemId() == R.id.menu_regions) {
            startActivity(new Intent(this, item.getItemId() == R.id.menu_cities ? NewBindActivity.class : RegionBindActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the map catalog over the map; in selection mode it lists the history only and reports
     * the chosen place as the start (fromPoint) or the destination of the route.
     */
    private void openCatalog(boolean selectionMode, boolean fromPoint) {
        // At most one catalog can be open; if one already is, this call changes nothing, including
        // its mode.
        if (fragmentManager.findFragmentByTag(CATALOG_TAG) != null) {
            return;
        }
        CatalogFragment catalog = CatalogFragment.newInstance();
        catalog.setSelectionMode(selectionMode);
        catalog.setFromPoint(fromPoint);
        // It is added to the back stack under its tag, so back removes it and closeFragment can
        // pop it by name. commitAllowingStateLoss lets a commit made after the state was saved go
        // through instead of throwing.
        fragmentManager.beginTransaction().add(R.id.map_frame_container, catalog, CATALOG_TAG)
                .addToBackStack(CATALOG_TAG).commitAllowingStateLoss();
    }

    private void openDirections() {
        if (fragmentManager.findFragmentByTag(DIRECTIONS_TAG) != null) {
            return;
        }
        GetDirectionFragment directions = new GetDirectionFragment();
        // The drawer takes the screen's primaryColor from the base classes.
        directions.setDrawerColor(primaryColor);
        fragmentManager.beginTransaction().add(R.id.map_frame_container, directions, DIRECTIONS_TAG)
                .addToBackStack(DIRECTIONS_TAG).commitAllowingStateLoss();
    }

    private void closeFragment(String tag) {
        // Popping after onSaveInstanceState would throw, so the close is skipped in that case.
        // POP_BACK_STACK_INCLUSIVE removes the named entry itself as well as anything added after
        // it.
        if (fragmentManager.findFragmentByTag(tag) != null && !fragmentManager.isStateSaved()) {
            fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * The route's start or destination; the drawer's button shows its name.
     */
    private void setRoutePoint(boolean fromPoint, GeoPoint point, String name) {
        GetDirectionFragment directions = (GetDirectionFragment) fragmentManager.findFragmentByTag(DIRECTIONS_TAG);
        // A null point shows the button's default label (directions_from or directions_to) instead
        // of a name.
        if (point == null) {
            name = getString(fromPoint ? R.string.directions_from : R.string.directions_to);
        }
        if (fromPoint) {
            routeFrom = point;
            routeFromName = name;
            // With the drawer closed, only the fields change; fillStartPoint and fillDestination
            // copy them onto the buttons when the drawer opens again.
            if (directions != null) {
                directions.setFromButtonText(name);
            }
        } else {
            routeTo = point;
            routeToName = name;
            if (directions != null) {
                directions.setToButtonText(name);
            }
        }
    }

    /**
     * The graph of the current offline map; a router for another map is replaced.
     */
    private OfflineRouter getRouter() {
        // The map name is appended to the folder path as it is, followed by -gh. For example, a
        // map named city uses the folder path plus city-gh.
        String graphFolder = appHelper.getMobotexFolder() + getOfflineMapName() + "-gh";
        if (router == null || !router.getGraphFolder().equals(graphFolder)) {
            if (router != null) {
                // The old router is closed before it is replaced, so switching maps does not leave
                // the previous graph open.
                router.close();
            }
            router = new OfflineRouter(graphFolder);
        }
        return router;
    }

    /**
     * Routes from the start to the destination, by car or on foot as chosen in the drawer, and
     * then shows the guidance panel with the route's length.
     */
    private void buildRoute() {
        // Offline routing is page 1 of the premium offer; a paid language has five free tries.
        if (!checkOfflineAccess(getString(R.string.offline_routing), 1)) {
            return;
        }
        // An earlier guidance panel is removed and its location updates stop before the new search
        // starts.
        removeNavigator();
        Toast.makeText(this, R.string.directions_routing, Toast.LENGTH_SHORT).show();
        // routeFrom and routeTo are non-null here, because both callers, onGenerateRoute and
        // rebuildRoute, check them first.
        getRouter().findRoute(routeFrom.getLatitude(), routeFrom.getLongitude(), routeTo.getLatitude(),
                routeTo.getLongitude(), Prefs.isRouteTypeFoot(), new OfflineRouter.Callback() {
                    @Override
                    public void onRouteReady(int result) {
                        // The callback can arrive after the screen has started finishing or saved
                        // its state; the result is then dropped, because a commit would be lost or
                        // throw.
                        if (isFinishing() || fragmentManager.isStateSaved()) {
                            return;
                        }
                        if (result == OfflineRouter.RESULT_OK) {
                            // The panel shows the distance in km; the window does not draw under
                            // the status bar, so the reload panel needs no top margin.
                            NavigatorFragment navigator = NavigatorFragment.newInstance(router.getDistance() / 1000, primaryColor, 0);
                            fragmentManager.beginTransaction().add(R.id.map_frame_container, navigator, NAVIGATOR_TAG)
                                    .commitAllowingStateLoss();
                            // Guidance starts right after the commit, without waiting for the
                            // panel's view. Fixes that arrive before the view exists are skipped
                            // by the listener set in setUpRouting.
                            startGuidance();
                            showTriesLeft();
                        } else {
                            // RESULT_NO_GRAPH means there is no routing graph for the map; any
                            // other failure is reported as no route between the points.
                            Toast.makeText(SearchGlActivity.this, result == OfflineRouter.RESULT_NO_GRAPH
                                    ? R.string.directions_no_graph : R.string.directions_no_route, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void removeNavigator() {
        // Updates stop first, so no fix reaches a panel that is being removed.
        myLocation.stopPeriodicUpdates();
        Fragment navigator = fragmentManager.findFragmentByTag(NAVIGATOR_TAG);
        if (navigator != null) {
            fragmentManager.beginTransaction().remove(navigator).commitAllowingStateLoss();
        }
    }

    private void hideCatalogPlaces() {
        // searchRows is kept, but both lists are hidden, so no old row can be tapped.
        catalogPlaces = null;
        viewHolder.searchResults.setVisibility(View.GONE);
        viewHolder.noSearchResults.setVisibility(View.GONE);
    }

    /**
     * A place of the markers table, by map_id or server_id; empty without a places database.
     */
    private SparseArray<HashMap<String, String>> selectPlaces(String where, String value) {
        String dbName = new Settings().getDbFileName(this, "SearchGlActivity");
        // An empty dbName means no places database is installed. A null value, such as a row
        // without a server_id, also returns no rows.
        if (dbName.isEmpty() || value == null) {
            return new SparseArray<>();
        }
        MarkersTable markersTable = new MarkersTable(this, dbName);
        // The value is bound to the placeholder in where, for example map_id=? with "7"; rows come
        // back sorted by name.
        SparseArray<HashMap<String, String>> places = markersTable.select(MarkersTable.MAIN_COLUMNS, where, new String[]{value}, "name ASC");
        markersTable.closeDatabase();
        return places;
    }

    // RouteListener: the map catalog

    /**
     * A place chosen from the history in selection mode becomes the start (fromPoint) or the
     * destination of the route.
     */
    @Override
    public void onHistoryPointChosen(String latitude, String longitude, String name, boolean fromPoint) {
        try {
            // A null or non-numeric coordinate is logged and leaves the route point unchanged.
            setRoutePoint(fromPoint, new GeoPoint(Double.parseDouble(latitude), Double.parseDouble(longitude)), name);
        } catch (NullPointerException | NumberFormatException e) {
            LogUtils.debug("SearchGlActivity", "Bad history point: " + e.getMessage());
        }
        // The catalog closes whether or not the point could be parsed.
        closeFragment(CATALOG_TAG);
    }

    /**
     * A catalog row was chosen: an open info window closes.
     */
    @Override
    public void onCatalogItemChosen() {
        if (isInfoWindowOpen()) {
            hideInfoWindow();
        }
    }

    /**
     * A map or a place is opened: the catalog closes.
     */
    @Override
    public void closeCatalog() {
        closeFragment(CATALOG_TAG);
    }

    /**
     * The places of the map opened before are cleared.
     */
    @Override
    public void clearCatalogPlaces() {
        hideCatalogPlaces();
    }

    /**
     * A single place was opened instead of a map: the title is the app's again.
     */
    @Override
    public void onPlaceOpened() {
        setTitle(R.string.app_name);
    }

    /**
     * The opened map's name becomes the title.
     */
    @Override
    public void onMapOpened(boolean success, String mapName) {
        if (success && mapName != null) {
            setTitle(mapName);
        }
    }

    /**
     * Opens a catalog map: its places (markers with this map_id) are listed over the map, and a
     * row opens the place's info window; back hides the list.
     */
    @Override
    public void openCatalogMap(String mapId) {
        // The shared results list now shows this map's places, and a tap on a row goes to
        // openMarkerFromData.
        catalogPlaces = selectPlaces("map_id=?", mapId);
        showResults(catalogPlaces);
    }

    /**
     * Lists the rows' names over the map, or the empty text when there are none.
     */
    private void showResults(SparseArray<HashMap<String, String>> rows) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // Row i of the list is valueAt(i), while the click listener looks rows up with
        // get(position); the two agree when the keys run 0..n-1.
        for (int i = 0; i < rows.size(); i++) {
            adapter.add(rows.valueAt(i).get("name"));
        }
        viewHolder.searchResults.setAdapter(adapter);
        viewHolder.searchResults.setVisibility(rows.size() > 0 ? View.VISIBLE : View.GONE);
        viewHolder.noSearchResults.setVisibility(rows.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens the info window of the place with this server id.
     */
    @Override
    public void openPlace(String serverId) {
        SparseArray<HashMap<String, String>> places = selectPlaces("server_id=?", serverId);
        if (places.size() > 0) {
            openMarkerFromData(places.valueAt(0));
        }
    }

    @Override
    public void onBackPressed() {
        // When no info window is open, back first hides an open result list or the empty text;
        // otherwise the base class handles back.
        if (!isInfoWindowOpen() && (viewHolder.searchResults.getVisibility() == View.VISIBLE
                || viewHolder.noSearchResults.getVisibility() == View.VISIBLE)) {
            hideCatalogPlaces();
            return;
        }
        super.onBackPressed();
    }

    // Search: places offline, addresses online, the search history

    /**
     * The toolbar's search; a submitted query is searched.
     */
    private void addSearch(Menu menu) {
        SearchView searchView = new SearchView(this);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                // false: the search view hides the keyboard.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone starts no search; only submitting does.
                return false;
            }
        });
        menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search).setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Lists the places of the installed database that match the query and, with a connection,
     * the geocoder's addresses inside the city's borders. Offline address search is page 2 of the
     * premium offer.
     */
    private void search(final String query) {
        if (!checkOfflineAccess(getString(R.string.offline_address_search), 2)) {
            return;
        }
        // Database and network work run in doInBackground, and the list is built on the main
        // thread in onPostExecute.
        new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
                // Places come first with keys 0..n-1. Each address is appended after them at
                // rows.size(); for example, 3 places and 2 addresses give the address rows keys 3
                // and 4.
                SparseArray<HashMap<String, String>> rows = searchPlaces(query);
                List<AddressItem> addresses = appHelper.isInternetAvailable() ? findAddresses(query) : null;
                for (int i = 0; addresses != null && i < addresses.size(); i++) {
                    AddressItem item = addresses.get(i);
                    // An address without a position cannot be shown on the map.
                    if (item.hasPosition()) {
                        HashMap<String, String> row = new HashMap<>();
                        // The address text is used both as the list name and as the address column
                        // of a later history row.
                        row.put("name", item.getAddress());
                        row.put("address", item.getAddress());
                        row.put("latitude", String.valueOf(item.getLatitude()));
                        row.put("longitude", String.valueOf(item.getLongitude()));
                        rows.put(rows.size(), row);
                    }
                }
                return rows;
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> rows) {
                // A screen that is finishing ignores the results; the task itself is not
                // cancelled.
                if (isFinishing()) {
                    return;
                }
                catalogPlaces = null;
                // Clearing catalogPlaces sends list taps to these search rows.
                searchRows = rows;
                showResults(rows);
                showTriesLeft();
            }
        }.execute();
    }

    /**
     * The places whose name matches the query, through the fts4 index markers_virtual, which is
     * made and filled once per installed database; empty without a places database. Searches run
     * one after another (AsyncTask.execute), so the index is filled once.
     */
    private SparseArray<HashMap<String, String>> searchPlaces(String query) {
        String dbName = new Settings().getDbFileName(this, "SearchGlActivity");
        if (dbName.isEmpty()) {
            return new SparseArray<>();
        }
        MarkersVirtualTable index = new MarkersVirtualTable(this, dbName);
        if (!index.isTableExistsWithoutCreating()) {
            index.createTable();
            index.insertDataToVirtualTable();
        }
        // The raw query is the MATCH argument, so fts4 query syntax applies; for example, caf*
        // matches names starting with caf.
        SparseArray<HashMap<String, String>> places = index.select(new String[]{"name", "server_id"}, "markers_virtual MATCH ?", new String[]{query}, "name ASC");
        index.closeDatabase();
        return places;
    }

    /**
     * The geocoder's addresses for the query: Yandex's for the language ru, otherwise Bing's;
     * null when the request fails.
     */
    private List<AddressItem> findAddresses(String query) {
        boolean yandex = langHelper.isLangDefLang("ru");
        // A new RestAdapter is built for every search, with the endpoint chosen by language.
        AddressSearchApi api = new RestAdapter.Builder().setEndpoint(yandex ? AddressSearchApi.YANDEX_URL : AddressSearchApi.BING_URL)
                .build().create(AddressSearchApi.class);
        try {
            return yandex ? new YandexResultParser().parseYandexAddress(new Helper().getMyBodyString(api.yandex(query)))
                    : new BingResultParser().parseBingAddress(new Helper().getMyBodyString(api.bing(query, BingKeys.getKey())));
        } catch (RetrofitError | IOException e) {
            // A failure here (network, HTTP or parsing) gives null, and the search then lists only
            // places.
            LogUtils.debug("SearchGlActivity", "Address search failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * A search result was tapped: it is written to the search history, then a place opens its
     * info window and an address centres the map on it.
     */
    private void openSearchResult(HashMap<String, String> result) {
        // A row with a server_id is looked up again to get its full markers row. An address row
        // has no server_id, so selectPlaces returns nothing and the tapped row itself is used.
        SparseArray<HashMap<String, String>> places = selectPlaces("server_id=?", result.get("server_id"));
        HashMap<String, String> row = places.size() > 0 ? places.valueAt(0) : result;
        EasySearchHistoryTable history = new EasySearchHistoryTable(this);
        history.createTableIfNotExists();
        ContentValues values = new ContentValues();
        // From 1: _id is the table's own.
        for (int i = 1; i < history.ALL_COLUMNS.length; i++) {
            String value = row.get(history.ALL_COLUMNS[i]);
            // Missing columns are stored as empty strings; for example, an address row has no
            // server_id.
            values.put(history.ALL_COLUMNS[i], value == null ? "" : value);
        }
        history.insert(values);
        history.closeDatabase();
        if (places.size() > 0) {
            openMarkerFromData(row);
        } else {
            hideCatalogPlaces();
            // Only the centre moves and the current scale is kept. Address rows always have a
            // latitude and longitude, because search adds only items that have a position.
            openGlMap.setMapPosition(Double.parseDouble(row.get("latitude")), Double.parseDouble(row.get("longitude")),
                    openGlMap.getMapPosition().getScale());
        }
    }

    // MapStateListener: the directions drawer

    /**
     * Point picker row 0, and the navigator's reload (as the start): my location.
     */
    @Override
    public void useMyLocation(boolean fromPoint) {
        Location location = getLocation();
        // Without a fix a message is shown, and the button keeps its previous point.
        if (location == null) {
            Toast.makeText(this, R.string.directions_no_location, Toast.LENGTH_SHORT).show();
            return;
        }
        setRoutePoint(fromPoint, new GeoPoint(location.getLatitude(), location.getLongitude()),
                getString(R.string.directions_my_location));
    }

    /**
     * Point picker row 1: the centre of the map.
     */
    @Override
    public void useMapCenter(boolean fromPoint) {
        MapPosition position = openGlMap.getMapPosition();
        // Locale.US forces a dot as the decimal separator, with five decimals, for example
        // "48.85661, 2.35222".
        setRoutePoint(fromPoint, new GeoPoint(position.getLatitude(), position.getLongitude()),
                String.format(Locale.US, "%.5f, %.5f", position.getLatitude(), position.getLongitude()));
    }

    /**
     * Point picker row 2: a place from the history (the catalog in selection mode).
     */
    @Override
    public void pickFromHistory(boolean fromPoint) {
        openCatalog(true, fromPoint);
    }

    /**
     * The drawer's swap button: start and destination change places.
     */
    @Override
    public void onSwapPoints() {
        GeoPoint from = routeFrom;
        // The start is copied first because the next call overwrites it. A null destination
        // becomes a null start with the default label.
        String fromName = routeFromName;
        setRoutePoint(true, routeTo, routeToName);
        setRoutePoint(false, from, fromName);
    }

    /**
     * The drawer was opened: without a chosen start, my location is the start.
     */
    @Override
    public void fillStartPoint() {
        if (routeFrom == null) {
            // Without a fix the start stays empty, and the no-location message is not shown.
            if (getLocation() != null) {
                useMyLocation(true);
            }
        } else {
            // Sent again so the reopened drawer's button shows the name kept in the field.
            setRoutePoint(true, routeFrom, routeFromName);
        }
    }

    /**
     * The drawer was opened: without a chosen destination, the place in the info window is it.
     */
    @Override
    public void fillDestination() {
        Marker marker = getShownMarker();
        if (routeTo == null) {
            // Only a marker whose info window is open is used as the destination.
            if (marker != null && isInfoWindowOpen()) {
                setRoutePoint(false, new GeoPoint(marker.getLatitude(), marker.getLongitude()), marker.getName());
            }
        } else {
            setRoutePoint(false, routeTo, routeToName);
        }
    }

    @Override
    public void onPointPickerClosed() {
        // The picked point, if any, is already on the drawer's button.
    }

    @Override
    public void onDirectionsClosed() {
        closeFragment(DIRECTIONS_TAG);
    }

    /**
     * Keeps the drawer open (true) until both points are chosen; otherwise routes.
     */
    @Override
    public boolean onGenerateRoute() {
        if (routeFrom == null || routeTo == null) {
            Toast.makeText(this, R.string.directions_choose_points, Toast.LENGTH_LONG).show();
            return true;
        }
        buildRoute();
        return false;
    }

    /**
     * Routes again between the chosen points (the navigator's reload); false without them.
     */
    @Override
    public boolean rebuildRoute() {
        if (routeFrom == null || routeTo == null) {
            return false;
        }
        buildRoute();
        return true;
    }

    /**
     * Nothing on the map screen sends this; no action.
     */
    @Override
    public void onLocationChanged2(double lat, double lon, String address) {
    }

    /**
     * Nothing on the map screen sends this; no action.
     */
    @Override
    public void onCompassChanged(boolean enabled) {
    }

    /**
     * Nothing on the map screen sends this; no action.
     */
    @Override
    public void onRefresh() {
    }

    /**
     * Nothing on the map screen sends this; no action.
     */
    @Override
    public void onVisibilityChanged() {
    }

    // GuidanceListener: the navigator

    @Override
    public void onSpeak(String text) {
        // Silent when muted or before the engine exists, which is until the first guidance starts.
        if (speechMuted || textToSpeech == null) {
            return;
        }
        // The four-argument speak, which takes an utterance id (here the text itself), exists from
        // API 21; older devices use the three-argument form. QUEUE_FLUSH drops any instruction
        // still being spoken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
        } else {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public InstructionList getInstructions() {
        // null before the first route has been built.
        return router == null ? null : router.getInstructions();
    }

    /**
     * The newest fix known (MyLocationManager.getLocation); null without the location permission
     * or a fix.
     */
    @Override
    public Location getLocation() {
        return myLocation.getLocation();
    }

    @Override
    public boolean isOnRoute(Location location) {
        // A missing fix or no router counts as being off the route.
        return location != null && router != null && router.isOnRoute(location.getLatitude(), location.getLongitude());
    }

    /**
     * Guidance ends (closed, cancelled, arrived, or before a reload): the panel goes and the
     * route is dropped.
     */
    @Override
    public void onGuidanceEnd() {
        removeNavigator();
        if (router != null) {
            // The router object is cleared and kept for the next route; only getRouter, when the
            // map changes, and onDestroy close it.
            router.clear();
        }
    }

    @Override
    public void setMuted(boolean muted) {
        speechMuted = muted;
        // Muting also stops the sentence being spoken now, not only the ones after it.
        if (muted && textToSpeech != null) {
            textToSpeech.stop();
        }
    }

    /**
     * The guidance panel is shown: speech is made ready, and location updates (1 s / 1 m) go to
     * the panel until it is removed or the screen pauses.
     */
    private void startGuidance() {
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // The language is set in onInit because the engine is not ready before then.
                    // The null check covers a shutdown in onDestroy before init finishes.
                    if (status == TextToSpeech.SUCCESS && textToSpeech != null) {
                        textToSpeech.setLanguage(Locale.getDefault());
                    }
                }
            });
        }
        myLocation.startPeriodicUpdates(1000, 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A navigator that survived a pause or a rotation gets its updates back here, since
        // onPause stopped them.
        if (fragmentManager.findFragmentByTag(NAVIGATOR_TAG) != null) {
            startGuidance();
        }
    }

    @Override
    public void onPause() {
        // Stopped before super.onPause, so no fix arrives while the screen is pausing.
        myLocation.stopPeriodicUpdates();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only chosen points are saved; for the others readPoint returns null on restore.
        if (routeFrom != null) {
            outState.putDoubleArray("route_from", new double[]{routeFrom.getLatitude(), routeFrom.getLongitude()});
            outState.putString("route_from_name", routeFromName);
        }
        if (routeTo != null) {
            outState.putDoubleArray("route_to", new double[]{routeTo.getLatitude(), routeTo.getLongitude()});
            outState.putString("route_to_name", routeToName);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // May be null; the new instance then has no router until the next route is built.
        return router;
    }

    @Override
    public void onDestroy() {
        // Clears the listener only if it is still this screen; another instance that has
        // registered itself is left in place.
        if (MarkerServerApi.getListener() == this) {
            MarkerServerApi.setListener(null);
        }
        myLocation.disconnectClient();
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        // On a rotation the router passes to the new instance and stays open; in every other case
        // it is closed here.
        if (router != null && !isChangingConfigurations()) {
            router.close();
        }
        super.onDestroy();
    }
}
