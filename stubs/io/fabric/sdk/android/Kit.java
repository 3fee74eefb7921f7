// Stand-in for the Fabric SDK (not the real SDK): the common type of the kits given to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
