/*
 * Checks that getMyBodyString returns null, without throwing, both for a 204 response built with a
 * null body and for a null response.
 */
package com.beldario.appid1022.network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import retrofit.client.Header;
import retrofit.client.Response;

import static org.junit.Assert.assertNull;

/** A body read as text is SearchTest's; these are the replies without one. */
@RunWith(RobolectricTestRunner.class)
public class BodyReaderTest {

    /**
     * Only fills the response's url field. No request is sent.
     */
    private static final String URL = "http://api.mt.offlinemaps.example/markers";

    @Test
    public void noBodyGivesNull() throws Exception {
        Helper helper = new Helper();
        Response noBody = new Response(URL, 204, "No Content", Collections.<Header>emptyList(), null);
        assertNull(helper.getMyBodyString(noBody));
        assertNull(helper.getMyBodyString(null));
    }
}
