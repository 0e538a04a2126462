/*
 * Stand-in for io.fabric.sdk.android.Fabric, which is not served. Starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        // A new object each call, unlike the library's singleton.
        return new Fabric();
    }
}
