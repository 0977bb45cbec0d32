/*
 * Common row contract for ListingAdapter, shared by draft and saved-response rows.
 */
package com.cytavex.cdmwizard.listing;

import android.content.Context;

interface Listing {
    String title(Context context);
    String subtitle(Context context);
    Integer responseId();
    boolean isDownloadable();
}
