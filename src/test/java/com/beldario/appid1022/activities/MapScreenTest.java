package com.beldario.appid1022.activities;

import android.app.Application;
import android.content.Intent;

import com.beldario.appid1022.helper.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /** Job 1: controls laid out and wired, the map centred on the intent's point, the install registered once. */
    @Test
    public void opensAtTheIntentPointAndRegistersTheInstallOnce() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SearchGlActivity.class).putExtra("latitude", 55.75)
                .putExtra("longitude", 37.61).putExtra("zoom", 12).putExtra("label", "Cafe");
        SearchGlActivity map = Robolectric.buildActivity(SearchGlActivity.class, intent).setup().get();

        assertSame(map.mapSurface, map.viewHolder.mapContainer.getChildAt(0));
        assertTrue(map.viewHolder.plus.isShown() && map.viewHolder.myPosition.isShown() && map.viewHolder.compass.isShown());
        MapPosition position = map.openGlMap.getMapPosition();
        assertEquals(55.75, position.getLatitude(), 1e-6);
        assertEquals(37.61, position.getLongitude(), 1e-6);
        assertEquals(12, position.getZoomLevel());
        map.viewHolder.plus.performClick();
        assertEquals(13, map.openGlMap.getMapPosition().getZoomLevel());

        String uuid = Prefs.getUUID();
        assertFalse(uuid.isEmpty());
        Robolectric.buildActivity(SearchGlActivity.class, new Intent(app, SearchGlActivity.class)).setup();
        assertEquals(uuid, Prefs.getUUID());
        assertEquals(1, ShadowLog.getLogsForTag("MapSessionManager").stream()
                .filter(log -> log.msg.equals("registerInstall, appId: 1022")).count());
    }
}
