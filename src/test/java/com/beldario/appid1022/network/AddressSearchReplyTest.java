package com.beldario.appid1022.network;

import com.beldario.appid1022.helper.PrefsIoUtil;
import com.beldario.appid1022.map_module.search.AddressItem;
import com.beldario.appid1022.network.address_search.BingResultParser;
import com.beldario.appid1022.network.address_search.YandexResultParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddressSearchReplyTest {

    @Before
    public void storeMapBorders() {
        PrefsIoUtil.setString("map_border_left", "37");
        PrefsIoUtil.setString("map_border_right", "38");
        PrefsIoUtil.setString("map_border_bottom", "55");
        PrefsIoUtil.setString("map_border_top", "56");
    }

    @Test
    public void bingReplyKeepsPointsInsideMapAndAddressOnlyItems() {
        String reply = "{\"resourceSets\":[{\"resources\":["
                + "{\"name\":\"Tverskaya 1\",\"geocodePoints\":[{\"coordinates\":[55.76,37.61]}]},"
                + "{\"name\":\"Paris\",\"geocodePoints\":[{\"coordinates\":[48.85,2.35]}]},"
                + "{\"name\":\"Moscow region\"}]}]}";
        assertInsidePointAndAddressOnly(new BingResultParser().parseBingAddress(reply));
    }

    @Test
    public void yandexReplyKeepsPointsInsideMapAndAddressOnlyItems() {
        String reply = "{\"response\":{\"GeoObjectCollection\":{\"featureMember\":["
                + member("Tverskaya 1", ",\"Point\":{\"pos\":\"37.61 55.76\"}")
                + "," + member("Paris", ",\"Point\":{\"pos\":\"2.35 48.85\"}")
                + "," + member("Moscow region", "") + "]}}}";
        assertInsidePointAndAddressOnly(new YandexResultParser().parseYandexAddress(reply));
    }

    @Test
    public void nullEmptyOrMalformedReplyGivesNull() {
        for (String reply : new String[]{null, "", "{\"response\":{\"GeoObjectCollection\":", "<html>502 Bad Gateway</html>"}) {
            assertNull(reply, new BingResultParser().parseBingAddress(reply));
            assertNull(reply, new YandexResultParser().parseYandexAddress(reply));
        }
    }

    private static String member(String text, String point) {
        return "{\"GeoObject\":{\"metaDataProperty\":{\"GeocoderMetaData\":{\"text\":\"" + text + "\"}}" + point + "}}";
    }

    private static void assertInsidePointAndAddressOnly(List<AddressItem> items) {
        assertEquals(2, items.size());
        assertEquals("Tverskaya 1", items.get(0).getAddress());
        assertTrue(items.get(0).hasPosition());
        assertEquals(55.76, items.get(0).getLatitude(), 1e-9);
        assertEquals(37.61, items.get(0).getLongitude(), 1e-9);
        assertEquals("Moscow region", items.get(1).getAddress());
        assertFalse(items.get(1).hasPosition());
    }
}
