/*
 * Turns a geocoding JSON response string into a list of AddressItem entries by walking every
 * resource in the first resource set. Each item takes its address from the resource's name and its
 * position from the first geocode point's coordinates, read as latitude then longitude. Results
 * whose coordinates fall outside MapHelper.isPointInMap are dropped, while items with no usable
 * coordinates are kept with no position set. Null, empty or malformed input yields null; a parsed
 * response without resource sets or resources yields an empty list.
 */
package com.beldario.appid1022.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid1022.helper.LogUtils;
import com.beldario.appid1022.map_module.MapHelper;
import com.beldario.appid1022.map_module.search.AddressItem;

import java.util.ArrayList;

public final class BingResultParser {

    private static final String LOG_TAG = "BingResultParser";

    public ArrayList<AddressItem> parseBingAddress(String response) {
        // Null and the empty string give null, not an empty list, so an empty list means the text
        // parsed but nothing was kept.
        if (response == null || response.equals(""))
            return null;
        ArrayList<AddressItem> addresses = new ArrayList<>();

        JsonParser parser = new JsonParser();
        JsonObject json;
        JsonElement jsonElement;
        try {
            jsonElement = parser.parse(response);
        } catch (JsonSyntaxException e) {
            // A syntax error is reported as null, the same as missing input.
            return null;
        }
        json = jsonElement.getAsJsonObject();
        if (json != null) {
            Log.d(LOG_TAG, "json= " + json);

            JsonArray resourceSets = json.getAsJsonArray("resourceSets");
            if (resourceSets != null && resourceSets.size() > 0) {
                // Only the first resource set is read; any later sets are ignored.
                JsonObject resourceSet = resourceSets.get(0).getAsJsonObject();
                if (resourceSet != null) {
                    JsonArray resources = resourceSet.getAsJsonArray("resources");
                    if (resources != null && resources.size() > 0) {
                        for (int i = 0; i < resources.size(); i++) {
                            final AddressItem item = new AddressItem();
                            JsonObject resourcesItem = resources.get(i).getAsJsonObject();
                            LogUtils.debug(LOG_TAG, "resourcesItem: " + resourcesItem);

                            item.setAddress(resourcesItem.get("name").getAsString());
                            JsonArray geocodePoints = resourcesItem.getAsJsonArray("geocodePoints");
                            if (geocodePoints != null && geocodePoints.size() != 0) {
                                JsonObject geocodePointsItem = geocodePoints.get(0).getAsJsonObject();
                                JsonArray coordinates = geocodePointsItem.getAsJsonArray("coordinates");
                                LogUtils.debug(LOG_TAG, "coordinates: " + coordinates);

                                // With fewer than two coordinate values the item keeps no position
                                // but is still added below.
                                if (coordinates != null && coordinates.size() > 1) {
                                    double latitude = coordinates.get(0).getAsDouble();
                                    double longitude = coordinates.get(1).getAsDouble();
                                    if (MapHelper.isPointInMap(latitude, longitude)) {
                                        LogUtils.debug(LOG_TAG, "Point on map");
                                        item.setLatitude(latitude);
                                        item.setLongitude(longitude);
                                    } else {
                                        // continue skips the add below, so a result outside the
                                        // map never reaches the list; with a valid pair such as
                                        // [10.5, 20.25], isPointInMap(10.5, 20.25) alone decides
                                        // whether it is kept.
                                        continue;
                                    }
                                }
                            }
                            addresses.add(item);
                        }
                    }
                }
            }
        }
        return addresses;
    }
}
