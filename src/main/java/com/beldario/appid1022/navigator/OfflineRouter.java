/*
 * Wraps one lazily loaded GraphHopper instance for car and foot routing. findRoute queues work on
 * a single background thread, which runs the synchronized route method and posts the result code
 * back through a main-looper Handler, so requests run one at a time in the order asked. route
 * clears and then replaces the volatile route field, which the getters and isOnRoute read without
 * locking. close queues the graph release behind pending requests and shuts the executor down,
 * after which the executor rejects further findRoute calls.
 */
package com.beldario.appid1022.navigator;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.DistanceCalc;
import com.graphhopper.util.Helper;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Offline routing with GraphHopper on the graph that comes with the offline map: the folder
 * "<mobotex><name>-gh/" holding "<name>.map". The graph is loaded on the first route, off the UI
 * thread, and kept until close. The last route found is kept for guidance (its instructions and
 * its line).
 */
public class OfflineRouter {

    /**
     * These three codes are the only values route returns and Callback receives.
     */
    public static final int RESULT_OK = 0;
    /**
     * The folder holds no GraphHopper graph (no offline map yet), or the graph lacks the vehicle.
     */
    public static final int RESULT_NO_GRAPH = 1;
    /**
     * A point is outside the graph or the two points are not connected.
     */
    public static final int RESULT_NO_ROUTE = 2;

    /**
     * A location farther than this, in metres, from every segment of the route is off the route.
     */
    public static final double MAX_DISTANCE_FROM_ROUTE = 50;

    private static final String TAG = "OfflineRouter";

    public interface Callback {
        /**
         * Called on the UI thread with one of the RESULT_ values.
         */
        void onRouteReady(int result);
    }

    private final String graphFolder;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private GraphHopper hopper;
    /**
     * Volatile so the UI thread sees the path written on the router's thread; each getter copies
     * it to a local once, so a concurrent change cannot swap it between the null check and the
     * use.
     */
    private volatile PathWrapper route;

    public OfflineRouter(String graphFolder) {
        this.graphFolder = graphFolder;
    }

    /**
     * Finds the route between the two points in the background, by car or on foot, and replaces
     * the kept route with it (or with none when it fails).
     */
    public void findRoute(final double fromLat, final double fromLon, final double toLat, final double toLon,
                          final boolean foot, final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread, so the routing and any first graph load happen off
                // the caller's thread.
                final int result = route(fromLat, fromLon, toLat, toLon, foot);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onRouteReady(result);
                    }
                });
            }
        });
    }

    /**
     * Blocking form of findRoute.
     */
    public synchronized int route(double fromLat, double fromLon, double toLat, double toLon, boolean foot) {
        // Cleared first so every early return below leaves no kept route, rather than the previous
        // one.
        route = null;
        if (!loadGraph()) {
            return RESULT_NO_GRAPH;
        }
        String vehicle = foot ? "foot" : "car";
        if (!hopper.getEncodingManager().hasEncoder(vehicle)) {
            Log.d(TAG, "The graph has no " + vehicle + " profile: " + hopper.getEncodingManager());
            return RESULT_NO_GRAPH;
        }
        GHRequest request = new GHRequest(fromLat, fromLon, toLat, toLon)
                .setVehicle(vehicle)
                .setLocale(Locale.getDefault());
        try {
            GHResponse response = hopper.route(request);
            if (response.hasErrors()) {
                Log.d(TAG, "No route: " + response.getErrors());
                return RESULT_NO_ROUTE;
            }
            // Only the best path of the response is kept; alternatives are dropped.
            route = response.getBest();
            return RESULT_OK;
        } catch (RuntimeException e) {
            Log.e(TAG, "Routing failed", e);
            return RESULT_NO_ROUTE;
        }
    }

    public String getGraphFolder() {
        return graphFolder;
    }

    /**
     * The turn instructions of the kept route; null without one.
     */
    public InstructionList getInstructions() {
        PathWrapper current = route;
        return current == null ? null : current.getInstructions();
    }

    /**
     * The kept route's length in metres; 0 without one.
     */
    public double getDistance() {
        PathWrapper current = route;
        return current == null ? 0 : current.getDistance();
    }

    /**
     * The kept route's line; null without one.
     */
    public PointList getPoints() {
        PathWrapper current = route;
        return current == null ? null : current.getPoints();
    }

    /**
     * True when the position lies within MAX_DISTANCE_FROM_ROUTE of the kept route's line; false
     * without a route.
     */
    public boolean isOnRoute(double lat, double lon) {
        PointList points = getPoints();
        if (points == null || points.isEmpty()) {
            return false;
        }
        // DIST_PLANE gives metres by a flat-earth approximation, cheaper than great-circle math.
        DistanceCalc calc = Helper.DIST_PLANE;
        // Starting from the first point covers a one-point line and a position nearest the line's
        // start.
        double nearest = calc.calcDist(lat, lon, points.getLatitude(0), points.getLongitude(0));
        for (int i = 1; i < points.size(); i++) {
            double lat1 = points.getLatitude(i - 1);
            double lon1 = points.getLongitude(i - 1);
            double lat2 = points.getLatitude(i);
            double lon2 = points.getLongitude(i);
            double distance;
            // When the position projects inside the segment, its perpendicular distance counts;
            // otherwise the distance to the segment's end point, the start being covered by the
            // previous segment or the initial value.
            if (calc.validEdgeDistance(lat, lon, lat1, lon1, lat2, lon2)) {
                distance = calc.calcDenormalizedDist(calc.calcNormalizedEdgeDistance(lat, lon, lat1, lon1, lat2, lon2));
            } else {
                distance = calc.calcDist(lat, lon, lat2, lon2);
            }
            nearest = Math.min(nearest, distance);
        }
        // Example: nearest 49.9 m is on the route, 50.1 m is off it.
        return nearest <= MAX_DISTANCE_FROM_ROUTE;
    }

    /**
     * Forgets the kept route.
     */
    public void clear() {
        route = null;
    }

    /**
     * Releases the graph on the router's own thread, after the routes already asked for, so the
     * caller never waits; the router is not used after this.
     */
    public void close() {
        // A second close returns here because the executor is already shut down.
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Takes the same lock as route, so the graph is not closed while a blocking route
                // call from another thread still uses it.
                synchronized (OfflineRouter.this) {
                    if (hopper != null) {
                        hopper.close();
                        hopper = null;
                    }
                }
            }
        });
        // shutdown still runs the queued routes and the release but accepts no new tasks.
        executor.shutdown();
    }

    private boolean loadGraph() {
        // The loaded graph is reused for every later route until close.
        if (hopper != null) {
            return true;
        }
        // Without a properties file no GraphHopper instance is made, and hopper stays null so the
        // next route call checks again.
        if (!new File(graphFolder, "properties").isFile()) {
            Log.d(TAG, "No graph in " + graphFolder);
            return false;
        }
        GraphHopper graphHopper = new GraphHopper().forMobile();
        try {
            // A false load also leaves hopper null, so a later call retries.
            if (!graphHopper.load(graphFolder)) {
                Log.d(TAG, "Can't load the graph in " + graphFolder);
                return false;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Can't load the graph in " + graphFolder, e);
            // Closing frees whatever the failed load had opened.
            graphHopper.close();
            return false;
        }
        // Assigned only after a successful load, so hopper is either null or fully loaded.
        hopper = graphHopper;
        return true;
    }
}
