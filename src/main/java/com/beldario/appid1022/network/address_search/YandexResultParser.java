/*
 * Turns a geocoding JSON response string into a list of AddressItem entries, walking response,
 * GeoObjectCollection and then each featureMember's GeoObject. The address text comes from
 * metaDataProperty.GeocoderMetaData.text, and the position from Point.pos, a space-separated
 * string whose first part is longitude and second part is latitude. Entries whose parsed point
 * falls outside MapHelper.isPointInMap are dropped; entries without a Point are kept with no
 * position. Null, empty or malformed input yields null, while a parsed response missing the
 * expected objects yields an empty list.
 */
package com.beldario.appid1022.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid1022.map_module.MapHelper;
import com.beldario.appid1022.map_module.search.AddressItem;

import java.util.ArrayList;

public class YandexResultParser {

    private static final String LOG_TAG = "YandexResultParser";

    public ArrayList<AddressItem> parseYandexAddress(String response) {
        // Null and the empty string give null, which callers must tell apart from an empty list of
        // results.
        if (response == null || response.equals(""))
            return null;
        ArrayList<AddressItem> addresses = new ArrayList<>();
        JsonParser parser = new JsonParser();
        JsonObject json;
        JsonElement jsonElement;
        try {
            jsonElement = parser.parse(response);
        } catch (JsonSyntaxException e) {
            // Malformed JSON is reported as null, like missing input.
            return null;
        }
        json = jsonElement.getAsJsonObject();
        if (json != null) {
            Log.d(LOG_TAG, "json= " + json);

            JsonObject responseObject = json.getAsJsonObject("response");
            if (responseObject != null) {
                JsonObject geoObjectCollection = responseObject.getAsJsonObject("GeoObjectCollection");
                if (geoObjectCollection != null) {
                    // Every member is visited in order; the results keep the order of the
                    // response, minus the dropped ones.
                    JsonArray featureMember = geoObjectCollection.getAsJsonArray("featureMember");
                    if (featureMember != null) {
                        for (int i = 0; i < featureMember.size(); i++) {
                            JsonObject featureMemberItem = featureMember.get(i).getAsJsonObject();
                            if (featureMemberItem != null) {
                                JsonObject geoObject = featureMemberItem.get("GeoObject").getAsJsonObject();
                                if (geoObject != null) {
                                    final AddressItem item = new AddressItem();

                                    JsonObject metaDataProperty = geoObject.get("metaDataProperty").getAsJsonObject();
                                    if (metaDataProperty != null) {
                                        JsonObject geocoderMetaData = metaDataProperty.get("GeocoderMetaData").getAsJsonObject();
                                        if (geocoderMetaData != null) {
                                            // The address is set before the position is checked,
                                            // but an item rejected by the map check below is
                                            // discarded together with its address.
                                            item.setAddress(geocoderMetaData.get("text").getAsString());
                                        }
                                    }
                                    JsonObject point = geoObject.getAsJsonObject("Point");
                                    if (point != null) {
                                        String pos = point.get("pos").getAsString();
                                        if (pos != null) {
                                            // Characters before the first space build the
                                            // longitude and all later non-space characters build
                                            // the latitude; for example "37.5 55.25" gives
                                            // longitudeString "37.5" and latitudeString "55.25".
                                            String longitudeString = "", latitudeString = "";
                                            boolean isLongitude = true;
                                            for (int i2 = 0; i2 < pos.length(); i2++) {
                                                char c = pos.charAt(i2);
                                                // Every space switches to latitude, so extra spaces
                                                // are skipped rather than starting a third part.
                                                if (c == ' ')
                                                    isLongitude = false;
                                                else if (isLongitude)
                                                    longitudeString += c;
                                                else
                                                    latitudeString += c;
                                            }
                                            Log.d(LOG_TAG, "longitudeString= "  + longitudeString);
                                            Log.d(LOG_TAG, "latitudeString= " + latitudeString);
                                            // A part that fails to parse stays 0, so for example
                                            // "abc 55.25" is checked as latitude 55.25, longitude
                                            // 0.
                                            double latitude = 0, longitude = 0;
                                            try {
                                                latitude = Double.parseDouble(latitudeString);
                                            } catch (NumberFormatException ignored) {

                                            }
                                            try {
                                                longitude = Double.parseDouble(longitudeString);
                                            } catch (NumberFormatException ignored) {

                                            }
                                            if (MapHelper.isPointInMap(latitude, longitude)) {
                                                item.setLatitude(latitude);
                                                item.setLongitude(longitude);
                                            } else {
                                                // continue moves on to the next featureMember and
                                                // skips the add below, so a point outside the map
                                                // drops the whole entry.
                                                continue;
                                            }
                                        }
                                    }
                                    // Only entries that have no Point, or whose point passed the
                                    // map check, get here.
                                    addresses.add(item);
                                }
                            }
                        }
                    }
                }
            }
        }
        return addresses;
    }
}
