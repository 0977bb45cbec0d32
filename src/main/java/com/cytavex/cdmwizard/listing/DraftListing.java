/*
 * Adapts a locally saved response draft to the Listing row contract used by ListingAdapter. The
 * title comes from ResponseDrafts using the draft's wizard, and the subtitle wraps the draft's
 * creation date in a localized string. Drafts never offer a download.
 */
package com.cytavex.cdmwizard.listing;

import android.content.Context;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.model.api.input.Wizard;
import com.cytavex.cdmwizard.persistance.ResponseDraft;
import com.cytavex.cdmwizard.persistance.ResponseDrafts;
import com.cytavex.cdmwizard.util.ThreadLocals;

import java.text.DateFormat;

public class DraftListing implements Listing {
    /**
     * Each thread gets its own formatter, since DateFormat instances are not thread-safe.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT
            = ThreadLocals.of(DateFormat::getDateInstance);

    private final ResponseDraft draft;
    private final Wizard wizard;
    private final String createdDateString;

    public DraftListing(ResponseDraft draft, Wizard wizard) {
        this.draft = draft;
        this.wizard = wizard;
        // The date is formatted once here, so every later subtitle call reuses this exact text.
        createdDateString = DATE_FORMAT.get().format(draft.createdDate());
    }

    @Override
    public String title(Context context) {
        return ResponseDrafts.extractName(context, wizard, draft);
    }

    @Override
    public String subtitle(Context context) {
        return context.getString(R.string.draft, createdDateString);
    }

    @Override
    public Integer responseId() {
        return draft.responseId();
    }

    public ResponseDraft draft() {
        return draft;
    }

    @Override
    public boolean isDownloadable() {
        return false;
    }
}
