/*
 * Hands out one of three Bing Maps keys, chosen uniformly at random on each call.
 */
package com.beldario.appid1022.helper;

import java.util.Random;

public class BingKeys {

    private static final String key1 = "YOUR_BING_MAPS_KEY_1";
    private static final String key2 = "YOUR_BING_MAPS_KEY_2";
    private static final String key3 = "YOUR_BING_MAPS_KEY_3";

    static String[] keys = {key1, key2, key3};

    public static String getKey() {
        // randInt(0, 2) returns 0, 1 or 2, which covers the array's three indices.
        return keys[randInt(0, 2)];
    }

    private static int randInt(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

}
