/*
 * Stand-in for io.fabric.sdk.android.Kit of Fabric, which is not served: the base of what
 * Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
