/*
 * Handles region choice for the binder: opening a chosen region, finding which region contains a
 * coordinate, and checking a point against the map borders kept in preferences. The constructor
 * loads the four borders once. openRegion records the choice in preferences and starts
 * StartActivity. findRegion scans a JSON border file and reports the first containing region
 * through the PairListener set with setListener. The box tests use strict inequalities, so a point
 * on an edge is outside.
 */
package com.beldario.appid1022.binder_module;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1022.helper.LogUtils;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.listeners.AnalyticsListener;
import com.beldario.appid1022.listeners.PairListener;
import com.beldario.appid1022.objects.MyGeoPoint;
import com.beldario.appid1022.start.CenterMenuManager;
import com.beldario.appid1022.start.StartActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RegionBindHelper {
    private MyPreferencesManager preferences;
    private PairListener listener;
    /**
     * When non-null, loadRegionData returns this instead of reading the file.
     */
    Object cachedData = null;
    /**
     * Borders default to 0 and keep that value when the saved preference is empty or not a number.
     */
    private double leftBorder = 0;
    private double bottomBorder = 0;
    private double rightBorder = 0;
    private double topBorder = 0;

    public RegionBindHelper(MyPreferencesManager preferences) {
        this.preferences = preferences;
        loadBorders();
    }

    public void loadBorders() {
        String leftBorderStr = preferences.loadStringPreferences("map_border_left");
        String bottomBorderStr = preferences.loadStringPreferences("map_border_bottom");
        String rightBorderStr = preferences.loadStringPreferences("map_border_right");
        String topBorderStr = preferences.loadStringPreferences("map_border_top");

        // A null or empty value keeps the current field value; a value that fails to parse sets 0.
        if (leftBorderStr != null && !leftBorderStr.equals("")) {
            try {
                leftBorder = Double.parseDouble(leftBorderStr);
            } catch (NumberFormatException e) {
                leftBorder = 0;
            }
        }

        if (bottomBorderStr != null && !bottomBorderStr.equals("")) {
            try {
                bottomBorder = Double.parseDouble(bottomBorderStr);
            } catch (NumberFormatException e) {
                bottomBorder = 0;
            }
        }

        if (rightBorderStr != null && !rightBorderStr.equals("")) {
            try {
                rightBorder = Double.parseDouble(rightBorderStr);
            } catch (NumberFormatException e) {
                rightBorder = 0;
            }
        }

        if (topBorderStr != null && !topBorderStr.equals("")) {
            try {
                topBorder = Double.parseDouble(topBorderStr);
            } catch (NumberFormatException e) {
                topBorder = 0;
            }
        }
    }

    public void openRegion(AnalyticsListener analytics, Activity from, String id, String title, MyGeoPoint point, ClickSource source) {
        // The click source picks the analytics label: BinderModule gives item click, MapBinding
        // map click, Scheme scheme click and Drawer drawer click.
        analytics.sendEvent("region", source.equals(ClickSource.BinderModule) ? "item click" : source.equals(ClickSource.MapBinding) ? "map click" :
                (source.equals(ClickSource.Scheme) ? "scheme click" : "drawer click"), "ID = " + id);
        if (title != null) {
            preferences.saveStringPreferences("region_bind_activity_name_" + id, title);
        }
        // APP_ID is overwritten with the chosen id, and the id is added to the region_click_id
        // set, where a repeated id adds nothing.
        preferences.saveStringPreferences("APP_ID", id);
        Set<String> ids = preferences.loadStringSet("region_click_id");
        if (ids == null) {
            ids = new HashSet<>();
        }
        ids.add(id);

        preferences.saveStringSet("region_click_id", ids);

        Intent intent = new Intent(from, StartActivity.class);
        intent.putExtra("is_need_easymap_activity", true);
        intent.putExtra("refresh_map", true);
        if (point != null) {
            intent.putExtra("my_geo_point", point);
        }
        // The region's center-menu JSON, when CenterMenuManager finds one, is applied before
        // StartActivity is launched.
        CenterMenuManager mgr = new CenterMenuManager(from, preferences, id);
        Object o = mgr.loadJson();
        if (o != null) {
            mgr.applyJson((JSONObject) o);
        }
        from.startActivity(intent);
    }

    public void setListener(PairListener listener) {
        this.listener = listener;
    }

    public void findRegion(double lat, double lon, String borderFileName) {
        Object obj = loadRegionData(borderFileName);
        if (obj == null) {
            return;
        }
        JSONArray borders = (JSONArray) obj;
        // Regions are checked in file order, and the first box that contains the point ends the
        // search.
        for (int i = 0; i < borders.size(); i++) {
            JSONObject region = (JSONObject) borders.get(i);
            if (region != null) {
                Object coord_1 = region.get("coordinate_1");
                Object coord_2 = region.get("coordinate_2");
                Object coord_3 = region.get("coordinate_3");
                Object coord_4 = region.get("coordinate_4");
                if (coord_1 != null && coord_2 != null && coord_3 != null && coord_4 != null) {
                    // coordinate_1 to coordinate_4 are read as left, bottom, right and top; a
                    // value that is not a number throws NumberFormatException out of this method.
                    double regionLeft = Double.valueOf(coord_1.toString());
                    double regionBottom = Double.valueOf(coord_2.toString());
                    double regionRight = Double.valueOf(coord_3.toString());
                    double regionTop = Double.valueOf(coord_4.toString());
                    // For example, a box from lon 10 to 20 and lat 40 to 50 contains lat 45, lon
                    // 15, but not lon 10, which sits on its edge.
                    if (regionLeft < lon && regionRight > lon && regionBottom < lat && regionTop > lat) {
                        //region is found
                        Object name = region.get("name");
                        // A matching region without a name or id ends the search with no callback,
                        // even if a later region would also match.
                        if (name == null) {
                            return;
                        }
                        String title = name.toString();

                        Object id = region.get("id");
                        if (id == null) {
                            return;
                        }

                        String idStr = id.toString();

                        // Without a listener the match is found but not reported.
                        if (listener != null) {
                            listener.onRegionFound(title, idStr);
                        }
                        return;
                    }
                }
            }
        }
    }

    private Object loadRegionData(String fileName) {
        if (cachedData != null) {
            return cachedData;
        }
        String data;
        try {
            data = FileUtils.readFileToString(new File(fileName));
        } catch (IOException e) {
            // A read failure is logged and returns null, which findRegion treats as no regions.
            Log.d("BindHelper", "File read failed: " + e.toString());
            return null;
        }
        JSONParser parser = new JSONParser();
        try {
            // Returns whatever JSON value the file holds; findRegion casts it to an array.
            return parser.parse(data);
        } catch (ParseException e) {
            return null;
        }
    }

    public boolean isInsideBorders(double lat, double lng) {
        LogUtils.debug("BindHelper", "leftBorder: " + leftBorder);
        LogUtils.debug("BindHelper", "rightBorder: " + rightBorder);
        LogUtils.debug("BindHelper", "bottomBorder: " + bottomBorder);
        LogUtils.debug("BindHelper", "topBorder: " + topBorder);
        LogUtils.debug("BindHelper", "longitude: " + lng);
        LogUtils.debug("BindHelper", "latitude: " + lat);
        // With no saved borders all four are 0, so lng would have to be both above and below 0,
        // and every point is outside.
        return ((leftBorder < lng) && (lng < rightBorder)) &&
                (lat > bottomBorder) && (lat < topBorder);
    }

    public enum ClickSource {
        BinderModule,
        MapBinding,
        Drawer,
        Scheme
    }
}
