// Stand-in for the Fabric SDK Kit.
package io.fabric.sdk.android;

public abstract class Kit {
}
