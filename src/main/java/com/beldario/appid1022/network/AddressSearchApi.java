/*
 * Declares two blocking retrofit 1 GET calls that return the raw Response; each needs a
 * RestAdapter built on its matching base URL constant, and the second also takes an API key.
 */
package com.beldario.appid1022.network;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * The geocoders of the map screen's address search (retrofit 1); a reply is read as text with
 * Helper.getMyBodyString.
 */
public interface AddressSearchApi {

    String YANDEX_URL = "http://geocode-maps.yandex.ru";
    String BING_URL = "http://dev.virtualearth.net";

    @GET("/1.x/?format=json")
    Response yandex(@Query("geocode") String query);

    @GET("/REST/v1/Locations")
    Response bing(@Query("query") String query, @Query("key") String key);
}
