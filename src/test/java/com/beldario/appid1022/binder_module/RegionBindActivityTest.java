/*
 * Robolectric test of RegionBindActivity. It writes relations2.json and a center_menu file into
 * the app's files directory and launches the screen. It then checks which entries the list keeps,
 * taps one, and verifies the preferences stored for it and the StartActivity intent it sends.
 */
package com.beldario.appid1022.binder_module;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.start.StartActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegionBindActivityTest {

    /** Job 1: the binder lists relations2.json; a tap opens the region through RegionBindHelper. */
    @Test
    public void tapOpensRegion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The screen runs here with fine location already granted, as on a device where the user
        // allowed it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Three entries: Riga with a string id and four coordinates, one without an id, and
        // Tallinn with a numeric id and no coordinates. The list must drop the one without an id
        // and still accept the numeric one.
        FileUtils.writeStringToFile(new File(app.getFilesDir(), "relations2.json"),
                "[{\"id\":\"2001\",\"name\":\"Riga\",\"coordinate_1\":23.9,\"coordinate_2\":56.8,"
                        + "\"coordinate_3\":24.4,\"coordinate_4\":57.1},"
                        + "{\"name\":\"no id\"},"
                        + "{\"id\":2002,\"name\":\"Tallinn\"}]", "UTF-8");
        // The file name carries the id of the region tapped, 2002. The offline map name saved
        // after the tap is read from it.
        FileUtils.writeStringToFile(new File(app.getFilesDir(), "center_menu_2002.json"),
                "{\"offline_map_name\":\"tallinn.zip\"}", "UTF-8");

        RegionBindActivity activity = Robolectric.buildActivity(RegionBindActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.binder_list);
        // Two rows, not three: the entry without an id is skipped, and the others keep the file's
        // order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Riga", list.getAdapter().getItem(0));
        assertEquals("Tallinn", list.getAdapter().getItem(1));

        shadowOf(list).performItemClick(1);

        MyPreferencesManager prefs = new MyPreferencesManager(app);
        // The name is stored under a key suffixed by the id. APP_ID holds the id as the string
        // "2002" although the JSON gave a number.
        assertEquals("Tallinn", prefs.loadStringPreferences("region_bind_activity_name_2002"));
        assertEquals("2002", prefs.loadStringPreferences("APP_ID"));
        // The tapped id is kept as a one-element string set.
        assertEquals(Collections.singleton("2002"), prefs.loadStringSet("region_click_id"));
        assertEquals("tallinn.zip", prefs.loadStringPreferences("offline_map_name"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        // The start screen is asked to refresh its map for the newly chosen region.
        assertTrue(started.getBooleanExtra("refresh_map", false));
    }
}
