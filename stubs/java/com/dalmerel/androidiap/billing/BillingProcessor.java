// Stand-in for the in-app billing library com.dalmerel.androidiap (not served): no store is
// reached and every purchase answers unpaid. OWNED is written by no main code; only a test may
// add a product id to it.
package com.dalmerel.androidiap.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class BillingProcessor {
    private static final String TAG = "BillingProcessor";

    static final Set<String> OWNED = new HashSet<>();

    private BillingProcessor() {
    }

    public static void init(Context context) {
        Log.i(TAG, "billing stand-in initialised, no store connected");
    }

    /** True only when the product is owned, which outside tests it never is. */
    public static boolean purchase(Activity activity, String licenseKey, String productId) {
        boolean paid = OWNED.contains(productId);
        Log.i(TAG, "purchase of " + productId + (paid ? ": paid" : ": unpaid"));
        return paid;
    }
}
