// Stand-in for the Fabric SDK's Fabric entry point (io.fabric.sdk.android is not served):
// with(...) only logs the kits it is given; no service is contacted.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public final class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        Log.i("Fabric", "started with " + Arrays.toString(kits));
        return new Fabric();
    }
}
