/*
 * Stand-in for com.crashlytics.android.Crashlytics (Crashlytics for Fabric), which is not served.
 * Reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
