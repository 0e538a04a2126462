/*
 * Both methods read Resources.getSystem(), so they need no context and use the system display
 * metrics rather than an activity's configuration.
 */
package com.beldario.appid1022.helper;

import android.content.res.Resources;

/**
 * Display size in pixels, without a context.
 */
public class DimenUtil {

    public static int getDisplayHeightPx() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getDisplayWidthPx() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
