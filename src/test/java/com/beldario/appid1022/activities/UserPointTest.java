package com.beldario.appid1022.activities;

import android.app.Application;
import android.content.Intent;

import com.beldario.appid1022.database.UserTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UserPointTest {

    /** Job 4: the row is stored; a missing name falls back to the address, a missing id to a random one. */
    @Test
    public void savesTheRowWithItsFallbacks() {
        Application app = RuntimeEnvironment.getApplication();
        SearchGlActivity map = Robolectric.buildActivity(SearchGlActivity.class, new Intent(app, SearchGlActivity.class)).setup().get();

        String randomId = map.saveUserPoint("", null, "Main St 1", "55.7", "37.6");
        Integer.parseInt(randomId);
        assertEquals("77", map.saveUserPoint("77", "Home", null, "55.8", "37.7"));

        assertEquals("Main St 1|Main St 1|55.7|37.6|1", row(app, randomId));
        assertEquals("Home||55.8|37.7|1", row(app, "77"));
    }

    private static String row(Application app, String serverId) {
        UserTable table = new UserTable(app);
        HashMap<String, String> row = table.select(UserTable.allUserColumns, "server_id=?", new String[]{serverId}).get(0);
        table.closeDatabase();
        return String.join("|", row.get("name"), row.get("address"), row.get("latitude"), row.get("longitude"), row.get("user_point"));
    }
}
