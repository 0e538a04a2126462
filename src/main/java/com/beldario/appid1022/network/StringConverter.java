package com.beldario.appid1022.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class StringConverter implements Converter {

    static final String LOG_TAG = "StringConverter";

    /**
     * The target type is ignored and the result is always a String, or null when reading fails.
     */
    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        String string = null;
        try {
            string = fromStream(body.in());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return string;
    }

    /**
     * Typed variant for direct calls; a read failure gives null instead of an exception.
     */
    public String fromBody(TypedInput body) throws ConversionException {
        try {
            Log.d(LOG_TAG, "Point 10");
            return fromStream(body.in());
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Returns a String that is read from the specified {@link InputStream}.
     *
     * @param in {@link InputStream} to read from.
     * @return String that is read from the specified {@link InputStream}.
     * @throws IOException if something went wrong while reading the stream.
     */
    public static String fromStream(InputStream in) throws IOException {
        // Decodes with the platform default charset, because no charset is passed to the reader.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        String line;
        // Every line, including the last, gets the platform separator appended, so "a\r\nb"
        // becomes "a" + sep + "b" + sep. An empty stream gives "".
        try {
            while ((line = reader.readLine()) != null) {
                out.append(line);
                out.append(newLine);
            }
        } finally {
            // Both the caller's stream and the reader are closed here, also after a read error, so
            // the stream cannot be read again afterwards.
            in.close();
            reader.close();
        }
        return out.toString();
    }

    @Override
    public TypedOutput toBody(Object o) {
        return null;
    }
}
