// Stand-in for Google Play services Analytics' Tracker (play-services-analytics is not served):
// each hit is logged (tag "Analytics"); nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";

    private final String trackingId;
    private final boolean dryRun;
    private String screenName;

    Tracker(String trackingId, boolean dryRun) {
        this.trackingId = trackingId;
        this.dryRun = dryRun;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Logs the hit together with the tracker's id and current screen name. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("trackingId", trackingId);
        if (screenName != null) {
            hit.put("screenName", screenName);
        }
        Log.i(TAG, (dryRun ? "dry run hit " : "hit ") + hit);
    }
}
