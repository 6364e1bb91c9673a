// Stand-in for Fabric's Kit: a library that Fabric.with is handed at start.
package io.fabric.sdk.android;

/**
 * Unlike Fabric's Kit, it is not generic and declares no abstract methods.
 */
public abstract class Kit {
}
