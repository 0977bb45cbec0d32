package com.cytavex.cdmwizard.model.api.input;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * A plain choice ("Normal"), optionally with a text shown beside it when checked.
 */
public class NormalChoice extends Choice {
    @SerializedName("show_text")
    @Nullable
    private String showText;

    NormalChoice() {
        //provided for POJO frameworks
    }

    @Nullable
    public String showText() {
        return showText;
    }
}
