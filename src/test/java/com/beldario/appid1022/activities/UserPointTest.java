/*
 * Checks saving user points on the map screen, both directly and through the circle button. row()
 * reads a stored point back from the user table by server id and joins name, address, latitude,
 * longitude and user_point with bars, so a whole row is compared in one string and an address
 * saved as null reads back empty.
 */
package com.beldario.appid1022.activities;

import android.app.Application;
import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.beldario.appid1022.database.UserTable;
import com.beldario.appid1022.objects.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserPointTest {

    /** Job 4: the row is stored; a missing name falls back to the address, a missing id to a random one. */
    @Test
    public void savesTheRowWithItsFallbacks() {
        Application app = RuntimeEnvironment.getApplication();
        SearchGlActivity map = Robolectric.buildActivity(SearchGlActivity.class, new Intent(app, SearchGlActivity.class)).setup().get();

        // An empty id makes the method choose a random one and return it.
        String randomId = map.saveUserPoint("", null, "Main St 1", "55.7", "37.6");
        // parseInt throws if the chosen id is not numeric, which fails the test.
        Integer.parseInt(randomId);
        // A given id is kept and returned unchanged.
        assertEquals("77", map.saveUserPoint("77", "Home", null, "55.8", "37.7"));

        // No name was given, so the address is used as the name; user_point is 1 for saved points.
        assertEquals("Main St 1|Main St 1|55.7|37.6|1", row(app, randomId));
        assertEquals("Home||55.8|37.7|1", row(app, "77"));
    }

    /** Job 3: the circle button saves a point at my location and opens its naming; without a fix it says so. */
    @Test
    public void circleButtonSavesMyLocationAndOpensItsNaming() {
        Application app = RuntimeEnvironment.getApplication();
        SearchGlActivity map = Robolectric.buildActivity(SearchGlActivity.class, new Intent(app, SearchGlActivity.class)).setup().get();
        // No location permission or fix yet, so only a toast shows and no naming screen opens.
        map.viewHolder.circle.performClick();
        assertEquals("Location is not available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(map).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        // The permission plus a last known GPS fix at 55.75, 37.61 makes a location available.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        map.viewHolder.circle.performClick();
        ShadowActivity.IntentForResult edit = shadowOf(map).getNextStartedActivityForResult();
        // The naming screen is started for a result with request code 647.
        assertEquals(647, edit.requestCode);
        Marker marker = (Marker) edit.intent.getSerializableExtra("marker");
        // The saved row has the marker's name and an empty address at the fix position.
        assertEquals(marker.getName() + "||55.75|37.61|1", row(app, marker.getServerId()));
    }

    private static String row(Application app, String serverId) {
        UserTable table = new UserTable(app);
        HashMap<String, String> row = table.select(UserTable.allUserColumns, "server_id=?", new String[]{serverId}).get(0);
        // Closes the table's database after each read.
        table.closeDatabase();
        return String.join("|", row.get("name"), row.get("address"), row.get("latitude"), row.get("longitude"), row.get("user_point"));
    }
}
