package com.cytavex.cdmwizard.model.api.input;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

/**
 * A single date, starting at default_date. With allow_unknown the date may be left unknown.
 */
public class DateAnswer extends Answer {
    @SerializedName("default_date")
    private Date defaultDate;

    @SerializedName("allow_unknown")
    private boolean allowUnknown = false;

    DateAnswer() {
        //provided for POJO frameworks
    }

    /**
     * A new Calendar on each call, always set to the same instant, so callers may change it.
     */
    public Calendar defaultDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(defaultDate);
        return calendar;
    }

    public boolean allowUnknown() {
        return allowUnknown;
    }
}
