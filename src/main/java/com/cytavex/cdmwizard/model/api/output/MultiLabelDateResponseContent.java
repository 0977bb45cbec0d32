/*
 * Date answer paired with a label; both the date, which may be null, and the label are written to
 * JSON. equals and hashCode require both to match, so two entries with the same label and date are
 * interchangeable for list removal, as done by Response.replaceContent.
 */
package com.cytavex.cdmwizard.model.api.output;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class MultiLabelDateResponseContent extends ResponseContent {
    @SerializedName("value")
    @Nullable
    private Date date;

    @SerializedName("label")
    private String label;

    public MultiLabelDateResponseContent(@Nullable final Date date, final String label) {
        this.date = date;
        this.label = label;
    }

    MultiLabelDateResponseContent() {//For POJO frameworks
    }

    public String label() {
        return label;
    }

    @Nullable
    public Date date() {
        return date;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final MultiLabelDateResponseContent that = (MultiLabelDateResponseContent) o;

        if (date != null ? !date.equals(that.date) : that.date != null) return false;
        return label != null ? label.equals(that.label) : that.label == null;

    }

    @Override
    public int hashCode() {
        int result = date != null ? date.hashCode() : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }
}
