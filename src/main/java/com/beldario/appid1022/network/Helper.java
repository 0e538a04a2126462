/*
 * Reads the body of a Retrofit response as text through StringConverter and logs each step. It
 * returns null when the response or its body is missing, or when conversion fails, so callers must
 * handle null rather than an exception.
 */
package com.beldario.appid1022.network;

import android.util.Log;

import java.io.IOException;

import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedInput;

public class Helper {

    static final String LOG_TAG = "Network Helper";

    public String getMyBodyString(Response myResponse) throws IOException {
        if (myResponse == null) {
            return null;
        }
        Log.d(LOG_TAG, "response = " + myResponse);
        try {
            StringConverter stringConverter = new StringConverter();
            Log.d(LOG_TAG, "stringConverter = " + stringConverter);
            TypedInput typedInput = myResponse.getBody();
            Log.d(LOG_TAG, "typedInput = " + typedInput);
            // The body stream is closed once it has been read, so a response body can be turned
            // into a string only once; a read error also comes back as null.
            if (typedInput != null) {
                String body = stringConverter.fromBody(typedInput);
                Log.d(LOG_TAG, "body = " + body);
                return body;
            } else {
                return null;
            }
        } catch (ConversionException e) {
            Log.d(LOG_TAG, "ConversionException");
            return null;
        }
    }
}
