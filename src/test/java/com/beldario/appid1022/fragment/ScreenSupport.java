/*
 * Helpers shared by the map screen's panel tests: a tiny OSM town imported with GraphHopper into
 * the app's data folder, looper idling, a wait for background routing, simulated GPS fixes and
 * touch taps on list rows. buildGraph writes the graph and selects it in preferences, so it must
 * run before the screen is built. moveTo always advances the looper clock by a second before it
 * delivers a fix, so consecutive calls are spaced in time.
 */
package com.beldario.appid1022.fragment;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.beldario.appid1022.TestWait;
import com.beldario.appid1022.helper.Helper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the map screen's panel tests. */
final class ScreenSupport {

    /**
     * A town: Main Street runs east from A (55.75, 37.60) through C (55.75, 37.62) on to E, North
     * Road goes north from C to D (55.76, 37.62), South Street joins A from the south-west.
     */
    static void buildGraph(Context context) throws Exception {
        // Node ids are 1-based positions in this array. way() therefore refers to A as 1, C as 3,
        // D as 4, E as 5 and the south-west point as 6, while node 2 is Main Street's midpoint at
        // 37.61.
        String nodes = "", coordinates[] = {"55.75,37.60", "55.75,37.61", "55.75,37.62", "55.76,37.62", "55.75,37.63", "55.745,37.595"};
        for (int i = 0; i < coordinates.length; i++) {
            String[] c = coordinates[i].split(",");
            nodes += "<node id='" + (i + 1) + "' lat='" + c[0] + "' lon='" + c[1] + "'/>";
        }
        // Main Street runs through nodes 1, 2, 3 and 5. C (node 3) is shared with North Road,
        // which makes it the junction where the left turn happens.
        String osm = "<osm version='0.6'>" + nodes + way(1, "Main Street", 1, 2, 3, 5) + way(2, "North Road", 3, 4)
                + way(3, "South Street", 6, 1) + "</osm>";
        // Both the OSM text and the imported graph go into the folder returned by Helper.
        File folder = new File(new Helper(context).getMobotexFolder());
        FileUtils.writeStringToFile(new File(folder, "town.osm"), osm, "UTF-8");
        GraphHopper importer = new GraphHopperOSM().forDesktop();
        importer.setDataReaderFile(new File(folder, "town.osm").getPath());
        importer.setGraphHopperLocation(new File(folder, "town-gh").getPath());
        // Encodes both car and foot profiles.
        importer.setEncodingManager(EncodingManager.create("car,foot"));
        // Minimum network sizes of 0 keep every edge of this tiny graph, which pruning of small
        // subnetworks could otherwise remove.
        importer.setMinNetworkSize(0, 0);
        // importOrLoad reads an existing town-gh folder if one is there and otherwise parses
        // town.osm. close() releases the files afterwards.
        importer.importOrLoad();
        importer.close();
        // The saved name matches the file stem, town.
        new MyPreferencesManager(context).saveStringPreferences("offline_map_name", "town");
    }

    private static String way(int id, String name, int... nodes) {
        // Tags every way as a residential highway with the given name. The refs are the 1-based
        // node ids above.
        String way = "<way id='" + id + "'>";
        for (int node : nodes) way += "<nd ref='" + node + "'/>";
        return way + "<tag k='highway' v='residential'/><tag k='name' v='" + name + "'/></way>";
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Advances the paused looper's clock by millis and runs the tasks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles until the condition holds (routing runs on a background thread). */
    static void waitFor(BooleanSupplier condition) throws Exception {
        TestWait.waitFor(condition::getAsBoolean, "the route");
    }

    /** A GPS fix, a second after the one before (the screen takes one a second at most). */
    static void moveTo(Context context, double lat, double lon) {
        idleFor(1000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Uses 5 m accuracy, the current wall time and the current elapsed-realtime value, so the
        // fix carries current time values.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow delivers the fix to the GPS listeners. idle() then runs whatever they posted.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** A finger tap on a row of the point picker. */
    static void tapRow(RecyclerView list, int position) {
        // The row must already be laid out. For a row that is not, findViewByPosition gives null
        // and the next line throws.
        View row = list.getLayoutManager().findViewByPosition(position);
        // Centre of the row in the list's coordinates, since a row's left and top are measured
        // relative to the list.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 50 ms apart at the same point make a tap, not a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
