/*
 * Response content for table answers, held as a list of rows, each row a map from field key to
 * value, serialized under "fields". Equality and hash depend only on that list, so two contents
 * whose rows are equal and in the same order are equal.
 */
package com.cytavex.cdmwizard.model.api.output;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Response content holding table rows, each row mapping a field key to its value.
 */
public class TableResponseContent extends ResponseContent {

    @SerializedName("fields")
    private List<Map<String, String>> fields;

    public TableResponseContent(List<Map<String, String>> fields) {
        this.fields = fields;
    }

    /**
     * Package-private no-arg constructor that leaves fields null.
     */
    TableResponseContent() {
    }

    public List<Map<String, String>> fields() {
        return fields;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TableResponseContent content = (TableResponseContent) o;

        return fields != null ? fields.equals(content.fields) : content.fields == null;

    }

    @Override
    public int hashCode() {
        return fields != null ? fields.hashCode() : 0;
    }

}
