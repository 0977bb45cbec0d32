/*
 * Generic requery converter that stores any value as a JSON string, using the shared Gson instance
 * from GsonProvider for both directions.
 */
package com.cytavex.cdmwizard.persistance;

import com.cytavex.cdmwizard.api.GsonProvider;

import io.requery.Converter;

public class GsonConverter<T> implements Converter<T, String> {
    @Override
    public Class<T> getMappedType() {
        // T is erased at runtime, so the mapped type can only be reported as Object.
        return (Class<T>) Object.class;
    }

    @Override
    public Class<String> getPersistedType() {
        return String.class;
    }

    @Override
    public String convertToPersisted(T value) {
        return GsonProvider.gson().toJson(value);
    }

    @Override
    public T convertToMapped(Class<? extends T> type, String value) {
        // Reads with the plain class requery passes in, which carries no generic type arguments.
        return GsonProvider.gson().fromJson(value, type);
    }

    @Override
    public Integer getPersistedSize() {
        return null;
    }
}
