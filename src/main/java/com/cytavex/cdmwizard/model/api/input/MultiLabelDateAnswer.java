package com.cytavex.cdmwizard.model.api.input;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

/**
 * Any number of labelled dates; each new one starts at default_date.
 */
public class MultiLabelDateAnswer extends Answer {
    @SerializedName("default_date")
    private Date defaultDate;

    MultiLabelDateAnswer() {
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
}
