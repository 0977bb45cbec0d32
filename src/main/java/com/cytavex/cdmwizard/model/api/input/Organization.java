package com.cytavex.cdmwizard.model.api.input;

import com.google.gson.annotations.SerializedName;

/**
 * The user's organisation: its name and the bounds of its size range.
 */
public class Organization {
    @SerializedName("name")
    private String name;

    @SerializedName("min_size")
    private int minSize;

    @SerializedName("max_size")
    private int maxSize;

    public Organization(String name, int minSize, int maxSize) {
        this.name = name;
        this.minSize = minSize;
        this.maxSize = maxSize;
    }

    Organization() {
        //provided for POJO frameworks
    }

    public String name() {
        return name;
    }

    public int minSize() {
        return minSize;
    }

    public int maxSize() {
        return maxSize;
    }
}
