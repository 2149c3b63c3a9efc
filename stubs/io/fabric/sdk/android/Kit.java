/*
 * Stand-in for the Fabric SDK's Kit (Fabric is not served on Maven Central): what Fabric.with is
 * handed and keeps.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
