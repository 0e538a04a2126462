/*
 * Manages the life of the vector map view used by the map screen. onCreate either opens the
 * offline map file or shows an empty map. openOfflineMap always starts from a new surface made by
 * createMapSurface, adds buildings and labels over the base layer, records in mapState whether the
 * file loaded, and then centres the map. updateState can trigger that open later, and the
 * lifecycle methods pass resume, pause and destroy on to the current surface.
 */
package com.beldario.appid1022.activities;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.beldario.appid1022.R;
import com.beldario.appid1022.menu.DownloadButton;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Map;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapInfo;

import java.io.File;
import java.util.HashMap;

/**
 * Holds the vector map: the map surface inside open_gl_map_container and the map it draws. The
 * offline map file, when present and readable, is opened as the base map, and the map is centred
 * on the point passed in the intent extras (latitude, longitude, zoom), otherwise on the centre of
 * the offline map.
 */
public abstract class OpenGlMapActivity extends BaseControlActivity {

    /**
     * Map states returned by getCurrentState(): no map file open yet, or the offline map open.
     */
    public static final int STATE_EMPTY = 0;
    public static final int STATE_OFFLINE = 1;

    protected MapView mapSurface;
    protected Map openGlMap;
    protected DownloadButton downloadButton;

    /**
     * The vector layer of the current surface. It is kept so it can be detached when the surface
     * is replaced.
     */
    private VectorTileLayer baseLayer;
    /**
     * Becomes STATE_OFFLINE only after a file opened with map info; every new surface resets it to
     * STATE_EMPTY.
     */
    private int mapState = STATE_EMPTY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the layout and reads the intent extras used for centring.
        super.onCreate(savedInstanceState);
        // Without storage permission the map file is not read; an empty map is shown instead.
        if (hasStoragePermission() && offlineMapExists()) {
            openOfflineMap(getOfflineMapPath());
        } else {
            createMapSurface();
            // With no map info, only a target from the extras can move the view.
            centerMap(null);
        }
    }

    /**
     * Puts a new map surface into open_gl_map_container in place of the old one. A previous base
     * layer that was cleared from its map without being detached still runs its tile loaders, so
     * it is detached here.
     */
    private void createMapSurface() {
        FrameLayout container = findViewById(R.id.open_gl_map_container);
        if (baseLayer != null && (openGlMap == null || !openGlMap.layers().contains(baseLayer))) {
            baseLayer.onDetach();
        }
        baseLayer = null;
        if (mapSurface != null) {
            mapSurface.onDestroy();
            container.removeView(mapSurface);
        }
        // Index 0 places the map under the container's other children, which FrameLayout draws
        // above it.
        mapSurface = new MapView(this);
        container.addView(mapSurface, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // From here openGlMap refers to the new surface's map; the old surface has already been
        // destroyed.
        openGlMap = mapSurface.map();
        mapState = STATE_EMPTY;
    }

    /**
     * Opens a mapsforge map file as the base map on a new map surface, with 3D buildings, labels
     * and the default theme. A file that cannot be read leaves an empty map.
     */
    protected void openOfflineMap(String mapFilePath) {
        Log.d("OpenGlMapActivity", "openOfflineMap: " + mapFilePath);
        createMapSurface();
        MapFileTileSource tileSource = new MapFileTileSource();
        // On failure the new, empty surface is centred on an intent target only, and mapState
        // stays STATE_EMPTY.
        if (!tileSource.setMapFile(mapFilePath)) {
            Log.e("OpenGlMapActivity", "Can't open map file: " + mapFilePath);
            centerMap(null);
            return;
        }
        // setBaseMap returns the vector layer built on the source. The building and label layers
        // are given that same layer, so they draw from the same tiles.
        baseLayer = openGlMap.setBaseMap(tileSource);
        openGlMap.layers().add(new BuildingLayer(openGlMap, baseLayer));
        openGlMap.layers().add(new LabelLayer(openGlMap, baseLayer));
        openGlMap.setTheme(VtmThemes.DEFAULT);
        // setMapFile only checks that the file exists; a file the base map could not open has no map info.
        mapState = tileSource.getMapInfo() != null ? STATE_OFFLINE : STATE_EMPTY;
        centerMap(tileSource.getMapInfo());
    }

    /**
     * Centres on the point from the intent extras when there is one (scale 2^zoom; zoom 0 keeps
     * the current zoom level), otherwise on the centre of the given map file, if any.
     */
    private void centerMap(MapInfo mapInfo) {
        if (openGlMap == null) {
            return;
        }
        // For example, zoom 14 from the extras gives a scale of 1 << 14 = 16384.
        int zoomValue = zoom > 0 ? zoom : openGlMap.getMapPosition().getZoomLevel();
        if (hasTarget()) {
            // An intent target takes priority over the file's centre, even when a file is open.
            openGlMap.setMapPosition(latitude, longitude, 1 << zoomValue);
        } else if (mapInfo != null && mapInfo.mapCenter != null) {
            GeoPoint center = mapInfo.mapCenter;
            // The file's start zoom is used only when the extras gave none. For example, a start
            // zoom of 12 gives a scale of 4096 at the file's centre.
            if (mapInfo.startZoomLevel != null && zoom <= 0) {
                zoomValue = mapInfo.startZoomLevel;
            }
            openGlMap.setMapPosition(center.getLatitude(), center.getLongitude(), 1 << zoomValue);
        }
    }

    /**
     * True when write access to external storage is granted. Otherwise the permission is requested
     * with the given request code, and the result arrives in onRequestPermissionsResult.
     */
    protected boolean checkStoragePermission(int requestCode) {
        if (hasStoragePermission()) {
            return true;
        }
        // The request is asynchronous: false means the permission is not granted yet, not that it
        // was denied.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    /**
     * Creates the folder that offline maps are downloaded and unpacked into, now that it can be
     * written.
     */
    protected void onStoragePermissionGranted() {
        File folder = new File(appHelper.getMobotexFolder());
        // mkdirs also creates missing parent folders. A failure is only logged, and nothing else
        // is done about it here.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.e("OpenGlMapActivity", "Can't create " + folder);
        }
    }

    public int getCurrentState() {
        return mapState;
    }

    /**
     * Applies a map state. An offline map that exists on disk but is not open yet, e.g. just
     * unzipped, is opened now.
     */
    public void updateState(int state) {
        // Passing STATE_OFFLINE prevents the reopen. Any other state, with a map file on disk,
        // opens the file, and openOfflineMap then overwrites mapState with the real result.
        mapState = state;
        if (mapState != STATE_OFFLINE && hasStoragePermission() && offlineMapExists()) {
            openOfflineMap(getOfflineMapPath());
        }
    }

    /**
     * Redraws the map.
     */
    public void refreshViews() {
        if (openGlMap != null) {
            // true asks the map to redraw as well as to update its layers.
            openGlMap.updateMap(true);
        }
    }

    abstract SparseArray<HashMap<String, String>> getStatusMap();

    /**
     * True while fragments can still be committed: not finishing and state not saved.
     */
    boolean isActivityReady() {
        // Guards fragment commits, which throw once the state has been saved.
        return !isFinishing() && !fragmentManager.isStateSaved();
    }

    /**
     * True when a map file is open on the map surface.
     */
    boolean isMapLoaded() {
        return mapSurface != null && mapState == STATE_OFFLINE;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapSurface != null) {
            mapSurface.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mapSurface != null) {
            // The surface pauses before super.onPause, the reverse of the order used in onResume.
            mapSurface.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapSurface != null) {
            // The surface is released before the base classes tear down.
            mapSurface.onDestroy();
        }
        super.onDestroy();
    }
}
