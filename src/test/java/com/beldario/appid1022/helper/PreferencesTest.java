/*
 * Checks that the static Prefs and PrefsIoUtil accessors and the instance-based
 * MyPreferencesManager share one store. A value written through either side is read back by the
 * other under the matching key, for int, long, string and boolean values.
 */
package com.beldario.appid1022.helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void valuesWrittenByOneSideAreReadByTheOther() {
        MyPreferencesManager manager = new MyPreferencesManager(RuntimeEnvironment.getApplication());

        Prefs.setPremium(1);
        // The date key ends with the given id, so id 1022 is stored under
        // map_build_date_v3_server_1022.
        Prefs.setMapDateFromServer("1022", "2020-05-01");
        PrefsIoUtil.setLong("last_check", 42L);
        assertEquals(1, manager.loadIntPreferences("offline_map_access"));
        assertEquals("2020-05-01", manager.loadStringPreferences("map_build_date_v3_server_1022"));
        assertEquals(42L, manager.loadLongPreferences("last_check"));

        manager.saveIntPreferences("offline_map_access", 0);
        // Paid is stored as the string "1" and read back as true.
        manager.saveStringPreferences("is_offline_map_paid", "1");
        manager.saveBooleanPreferences("is_miles", true);
        assertFalse(Prefs.isPremium());
        assertTrue(Prefs.isAppPaid());
        assertTrue(Prefs.isMiles());
    }
}
