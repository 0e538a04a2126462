/*
 * Answers whether a coordinate lies inside the current map's borders, using the application
 * context, so static callers need no context of their own.
 */
package com.beldario.appid1022.map_module;

import com.beldario.appid1022.MyApplication;
import com.beldario.appid1022.binder_module.RegionBindHelper;
import com.beldario.appid1022.helper.MyPreferencesManager;

/**
 * Map-area checks that need no Context from the caller.
 */
public class MapHelper {

    /**
     * RegionBindHelper.isInsideBorders on the "map_border_*" preferences as stored now.
     */
    public static boolean isPointInMap(double lat, double lon) {
        // Builds fresh helpers on each call, so a border change in preferences shows up on the
        // next call.
        return new RegionBindHelper(new MyPreferencesManager(MyApplication.getAppContext())).isInsideBorders(lat, lon);
    }
}
