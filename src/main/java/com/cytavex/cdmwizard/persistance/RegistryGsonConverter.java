/*
 * Stores a question-to-response map as JSON and reads it back with the full generic map type, so
 * that Gson builds Question keys and Response values.
 */
package com.cytavex.cdmwizard.persistance;

import com.cytavex.cdmwizard.api.GsonProvider;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.output.Response;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class RegistryGsonConverter extends GsonConverter<Map<Question, Response>> {
    /**
     * Built once from an anonymous TypeToken subclass, which keeps the Map<Question, Response>
     * type arguments that a plain Class cannot hold.
     */
    private static final Type TYPE = new TypeToken<Map<Question, Response>>() {
    }.getType();

    @Override
    public Map<Question, Response> convertToMapped(
            Class<? extends Map<Question, Response>> type, String value) {
        // Ignores the class argument and uses TYPE instead.
        return GsonProvider.gson().fromJson(value, TYPE);
    }

    /**
     * Overload with no class argument, used by AbstractResponseDraft.deepCopyRegistry to
     * round-trip a registry through JSON.
     */
    public Map<Question, Response> convertToMapped(String value) {
        return GsonProvider.gson().fromJson(value, TYPE);
    }
}
