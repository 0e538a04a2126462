/*
 * Checks RegionBindActivity's current-region line against a single region written as
 * relations2.json. Going by where the test places its locations, the region spans longitudes 23.9
 * to 24.4 and latitudes 56.8 to 57.1. The last known GPS location decides the region when the
 * screen opens. A later simulated location changes it while the screen stays open.
 */
package com.beldario.mapbinder;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.binder_module.RegionBindActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BinderActivityTest {

    /** Job 2: a fix inside a box makes that region current; a fix on its edge does not. */
    @Test
    public void currentRegionFollowsFixWithStrictBorders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // coordinate_2, 56.8, is the bottom edge. The second location lies exactly on it.
        FileUtils.writeStringToFile(new File(app.getFilesDir(), "relations2.json"),
                "[{\"id\":\"1\",\"name\":\"Riga\",\"coordinate_1\":\"23.9\",\"coordinate_2\":\"56.8\","
                        + "\"coordinate_3\":\"24.4\",\"coordinate_4\":\"57.1\"}]", "UTF-8");
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Latitude 56.95 and longitude 24.1 lie strictly inside the box, so Riga shows on opening.
        // The times 1000 and 2000 make the later location the newer one.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(56.95, 24.1, 1000));

        RegionBindActivity activity = Robolectric.buildActivity(RegionBindActivity.class).setup().get();
        TextView current = (TextView) activity.findViewById(R.id.binder_current);
        assertEquals(View.VISIBLE, current.getVisibility());
        assertEquals("Riga", current.getText().toString());

        // A later fix on the bottom edge, while the screen is open: outside.
        locations.simulateLocation(fix(56.8, 24.1, 2000));
        // Idling the main looper runs any delivery of the simulated location queued there before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The line is hidden when outside every box, rather than showing an empty name.
        assertEquals(View.GONE, current.getVisibility());
    }

    /**
     * Only the provider, latitude, longitude and time are set, with no accuracy.
     */
    private static Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        return location;
    }
}
