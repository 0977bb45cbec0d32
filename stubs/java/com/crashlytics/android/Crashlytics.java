// Stand-in for the Crashlytics crash reporting kit (com.crashlytics.android is not served):
// logException writes the non-fatal to the log and reports nothing.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "non-fatal exception", throwable);
    }
}
