/*
 * Feeds both address parsers four bad replies: null, empty, JSON cut off mid-object and an HTML
 * error page. Each parser must return null for every one, without throwing.
 */
package com.beldario.appid1022.network;

import com.beldario.appid1022.network.address_search.BingResultParser;
import com.beldario.appid1022.network.address_search.YandexResultParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;

/** The replies the map screen's search (SearchTest) does not send: these add nothing. */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchReplyTest {

    @Test
    public void nullEmptyOrMalformedReplyGivesNull() {
        for (String reply : new String[]{null, "", "{\"response\":{\"GeoObjectCollection\":", "<html>502 Bad Gateway</html>"}) {
            // The reply is used as the failure message, so a failing case names its input.
            assertNull(reply, new BingResultParser().parseBingAddress(reply));
            assertNull(reply, new YandexResultParser().parseYandexAddress(reply));
        }
    }
}
