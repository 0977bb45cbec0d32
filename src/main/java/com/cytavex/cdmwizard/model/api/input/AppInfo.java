/*
 * Application configuration read from JSON: id and revision, menu items, CSS per platform, an
 * analytics ID, intro steps and splash settings. Two instances are equal when their id and
 * revision match, whatever their other fields hold. A new revision of the same app therefore
 * compares unequal.
 */
package com.cytavex.cdmwizard.model.api.input;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class AppInfo {
    private static final String CURRENT_PLATFORM = "android";

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("revision")
    private int revision;

    @SerializedName("menu_items")
    @Nullable
    private MenuItem[] menuItems;

    @SerializedName("client_css")
    private Map<String, String> cssByPlatform;

    @SerializedName("google_analytics_tracking_id")
    private String analyticsId;

    @SerializedName("intro_steps")
    @Nullable
    private String[] introductionSteps;

    @SerializedName("splash")
    private Splash splash;

    public Splash getSplash() {
        return splash;
    }

    public String getAnalyticsId() {
        return analyticsId;
    }

    /**
     * Looks up the entry for android, and returns null when the map has no such key.
     */
    public String markdownCss() {
        return cssByPlatform.get(CURRENT_PLATFORM);
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public int revision() {
        return revision;
    }

    /**
     * Returns a new empty array when the JSON had no menu_items, so callers can loop without a
     * null check. Otherwise it returns the stored array itself.
     */
    public MenuItem[] menuItems() {
        if (menuItems == null) {
            return new MenuItem[0];
        } else {
            return menuItems;
        }
    }

    @Nullable
    public String[] introductionSteps() {
        return introductionSteps;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppInfo appInfo = (AppInfo) o;

        if (id != appInfo.id) return false;
        return revision == appInfo.revision;

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + revision;
        return result;
    }

    /**
     * Splash screen settings: a resource tag, a minimum display time and an optional URL to open
     * on click.
     */
    public static class Splash {
        @SerializedName("resource_tag")
        private String resourceTag;

        @SerializedName("timeout_min_ms")
        private long minDisplayMs;

        @SerializedName("click_url")
        @Nullable
        private String clickUrl;

        public String getResourceTag() {
            return resourceTag;
        }

        public long getMinDisplayMs() {
            return minDisplayMs;
        }

        @Nullable
        public String getClickUrl() {
            return clickUrl;
        }
    }
}
