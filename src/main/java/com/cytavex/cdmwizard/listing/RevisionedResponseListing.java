/*
 * Adapts a RevisionedResponse to a Listing row. The title is the response's name, and the subtitle
 * is the modification date of its latest revision, formatted in the default date style. The row is
 * always downloadable.
 */
package com.cytavex.cdmwizard.listing;

import android.content.Context;

import com.cytavex.cdmwizard.model.api.output.RevisionedResponse;
import com.cytavex.cdmwizard.util.Lazy;
import com.cytavex.cdmwizard.util.ThreadLocals;

import java.text.DateFormat;
import java.util.Date;

public class RevisionedResponseListing implements Listing {
    private static final ThreadLocal<DateFormat> DATE_FORMAT
            = ThreadLocals.of(DateFormat::getDateInstance);

    private final RevisionedResponse revisionedResponse;

    /**
     * The subtitle text is produced through Lazy by computeSubtitle, not in the constructor as
     * DraftListing does.
     */
    private final Lazy<String> subtitleLazy = new Lazy<>(this::computeSubtitle);

    public RevisionedResponseListing(RevisionedResponse revisionedResponse) {
        this.revisionedResponse = revisionedResponse;
    }

    final String computeSubtitle() {
        // Only the latest revision's modified date is used; the Context passed to subtitle plays
        // no part in the result.
        Date modifiedDate = revisionedResponse.latestRevision().modified();
        return DATE_FORMAT.get().format(modifiedDate);
    }

    @Override
    public String title(Context context) {
        return revisionedResponse.name(context);
    }

    @Override
    public String subtitle(Context context) {
        return subtitleLazy.get();
    }

    @Override
    public Integer responseId() {
        return revisionedResponse.id();
    }

    public RevisionedResponse revisionedResponse() {
        return revisionedResponse;
    }

    @Override
    public boolean isDownloadable() {
        return true;
    }
}
