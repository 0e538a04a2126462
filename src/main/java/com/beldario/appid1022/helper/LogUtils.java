/*
 * Sends debug messages to android.util.Log.d under the caller's tag.
 */
package com.beldario.appid1022.helper;

import android.util.Log;

/**
 * Debug logging in one place.
 */
public class LogUtils {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
