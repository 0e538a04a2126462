/*
 * Polls a condition until it holds or the deadline passes. Each round sleeps so background threads
 * can run, then drains the Robolectric main looper so the callbacks they posted reach the UI.
 */
package com.beldario.appid1022;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Waits for the app's background work in wall-clock time, long enough for a slow, loaded CI machine. */
public final class TestWait {

    /** Runs the main looper every 20 ms until the condition holds; fails naming what did not happen within 30 s. */
    public static void waitFor(Callable<Boolean> condition, String what) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        // A condition that is already true returns at once, without sleeping or idling.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out after 30 s waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
