// Stand-in for the Fabric SDK's Kit type (io.fabric.sdk.android is not served): what Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
