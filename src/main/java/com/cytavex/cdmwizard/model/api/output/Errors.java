/*
 * Gson model of an API error body: a list of messages, each with an optional context. errors()
 * turns them into display strings in list order, putting the context first when present, so
 * context email and message taken give "email: taken".
 */
package com.cytavex.cdmwizard.model.api.output;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class Errors {
    @SerializedName("errors")
    private List<ApiError> errors;

    public List<String> errors() {
        return StreamSupport.stream(errors).map(e -> {
            if (e.context != null) {
                return e.context + ": " + e.message;
            } else {
                return e.message;
            }
        }).collect(Collectors.toList());
    }

    public static class ApiError {
        @SerializedName("message")
        private String message;

        @SerializedName("context")
        @Nullable
        private String context;
    }
}
