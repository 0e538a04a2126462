/*
 * Returns one constant colour whatever the instance or context. Callers may create providers
 * freely and compare the results directly.
 */
package com.beldario.appid1022.theme;

import android.content.Context;

/**
 * The app's primary colour, used for the action bar, the map controls, the download button and
 * the start screen background. Both getters give the same opaque ARGB value; 0 would mean "no
 * colour" to callers.
 */
public class BackgroundColorProvider {

    /** Opaque blue, #1976D2. The app has no colour resource of its own. */
    private static final int PRIMARY_COLOR = 0xFF1976D2;

    public BackgroundColorProvider(Context context) {
    }

    public int getColor() {
        return PRIMARY_COLOR;
    }

    public int getBackgroundColor() {
        return PRIMARY_COLOR;
    }
}
