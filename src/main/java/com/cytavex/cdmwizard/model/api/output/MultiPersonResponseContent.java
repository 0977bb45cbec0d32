package com.cytavex.cdmwizard.model.api.output;

import java.util.List;
import java.util.Map;

/**
 * Table content under its own class, so the adapter tags it MultiplePerson instead of Table; each
 * row is a string-to-string map handed to the parent.
 */
public class MultiPersonResponseContent extends TableResponseContent {
    public MultiPersonResponseContent(final List<Map<String, String>> data) {
        super(data);
    }

    MultiPersonResponseContent() { //For POJO frameworks
    }
}
