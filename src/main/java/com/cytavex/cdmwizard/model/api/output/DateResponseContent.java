/*
 * Date answer whose value may be null. The transient flag records whether the user accepted the
 * shown date: the public constructor sets it false, while the no-arg constructor, which Gson uses
 * for loaded content, sets it true, so dates read from JSON count as confirmed. The flag is never
 * sent and plays no part in equals or hashCode, which compare the date alone.
 */
package com.cytavex.cdmwizard.model.api.output;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class DateResponseContent extends ResponseContent {
    private transient boolean userConfirmedDefaultDate;

    @SerializedName("value")
    @Nullable
    private Date date;

    public DateResponseContent(@Nullable final Date date) {
        this.date = date;
        this.userConfirmedDefaultDate = false;
    }

    DateResponseContent() {//For POJO frameworks
        this.userConfirmedDefaultDate = true;
    }

    public boolean userConfirmedDefaultDate() {
        return userConfirmedDefaultDate;
    }

    public void setUserConfirmedDefaultDate(final boolean userConfirmedDefaultDate) {
        this.userConfirmedDefaultDate = userConfirmedDefaultDate;
    }

    @Nullable
    public Date date() {
        return date;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final DateResponseContent that = (DateResponseContent) o;

        return date != null ? date.equals(that.date) : that.date == null;

    }

    @Override
    public int hashCode() {
        return date != null ? date.hashCode() : 0;
    }
}
