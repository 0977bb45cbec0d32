package com.cytavex.cdmwizard.model.api.input;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * An extra menu entry supplied by the app info. What content holds depends on the action: markdown
 * for STATIC, a URL for URL and the link name (e.g. "introduction") for APPLINK.
 */
public class MenuItem {
    @SerializedName("title")
    private String title;

    @SerializedName("content")
    private String content;

    @SerializedName("action")
    private Action action;

    MenuItem() {
        //provided for POJO frameworks
    }

    public String title() {
        return title;
    }

    public String content() {
        return content;
    }

    public Action action() {
        return action;
    }

    /**
     * Only meaningful for APPLINK items; throws IllegalArgumentException if content names no
     * AppLink.
     */
    public AppLink asAppLink() {
        return AppLink.valueOf(content.toUpperCase(Locale.US));
    }

    public enum Action {
        @SerializedName("static")
        STATIC,
        @SerializedName("url")
        URL,
        @SerializedName("applink")
        APPLINK
    }

    public enum AppLink {
        INTRODUCTION, RESTART
    }
}
