/*
 * Robolectric test of RegionBindHelper.findRegion. It writes three regions into relations2.json,
 * registers a PairListener that records each callback as "first/second", and checks which region a
 * point falls in. It also checks that a missing file brings no callback.
 */
package com.beldario.appid1022.binder_module;

import android.app.Application;

import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.listeners.PairListener;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegionBindHelperTest {

    /** Job 3: the first region holding the point is reported once; an unreadable file reports nothing. */
    @Test
    public void findRegionReportsFirstMatchOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "relations2.json");
        // The point's 24.1 equals Edge's coordinate_1, so Edge only touches it on its border. Riga
        // holds it inside, and Latvia holds it too but comes after Riga.
        FileUtils.writeStringToFile(file,
                "[{\"id\":\"1\",\"name\":\"Edge\",\"coordinate_1\":24.1,\"coordinate_2\":56,\"coordinate_3\":25,\"coordinate_4\":58},"
                        + "{\"id\":\"2\",\"name\":\"Riga\",\"coordinate_1\":23,\"coordinate_2\":56,\"coordinate_3\":25,\"coordinate_4\":58},"
                        + "{\"id\":\"3\",\"name\":\"Latvia\",\"coordinate_1\":20,\"coordinate_2\":55,\"coordinate_3\":29,\"coordinate_4\":59}]",
                "UTF-8");
        final List<String> reported = new ArrayList<>();
        RegionBindHelper helper = new RegionBindHelper(new MyPreferencesManager(app));
        helper.setListener(new PairListener() {
            @Override
            public void onRegionFound(String first, String second) {
                // The expected "Riga/2" shows the name arriving first and the id second.
                reported.add(first + "/" + second);
            }
        });
        helper.findRegion(57, 24.1, file.getAbsolutePath());
        // Only Riga is reported. A point on a border does not match, and the search stops at the
        // first match, so Latvia is never reported.
        assertEquals(Arrays.asList("Riga/2"), reported);

        reported.clear();
        // A file that does not exist must neither call the listener nor throw.
        helper.findRegion(57, 24.1, new File(app.getFilesDir(), "none.json").getAbsolutePath());
        assertTrue(reported.isEmpty());
    }
}
