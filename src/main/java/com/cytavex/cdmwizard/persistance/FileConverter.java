/*
 * Stores a java.io.File column as its path string and turns the stored path back into a File for
 * requery. Returning null from the size method sets no fixed column length for the path.
 */
package com.cytavex.cdmwizard.persistance;

import io.requery.Converter;

import java.io.File;

class FileConverter implements Converter<File, String> {
    @Override
    public Class<File> getMappedType() {
        return File.class;
    }

    @Override
    public Class<String> getPersistedType() {
        return String.class;
    }

    @Override
    public String convertToPersisted(File value) {
        return value.getPath();
    }

    @Override
    public File convertToMapped(Class<? extends File> type, String value) {
        return new File(value);
    }

    @Override
    public Integer getPersistedSize() {
        return null;
    }
}
