package com.beldario.appid1022.network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BodyReaderTest {

    private static final String URL = "http://api.mt.offlinemaps.example/markers";

    @Test
    public void responseBodyComesBackAsTextAndNoBodyGivesNull() throws Exception {
        Helper helper = new Helper();
        Response withBody = new Response(URL, 200, "OK", Collections.<Header>emptyList(),
                new TypedString("{\"id\":7}"));
        assertEquals("{\"id\":7}" + System.getProperty("line.separator"), helper.getMyBodyString(withBody));

        Response noBody = new Response(URL, 204, "No Content", Collections.<Header>emptyList(), null);
        assertNull(helper.getMyBodyString(noBody));
        assertNull(helper.getMyBodyString(null));
    }
}
