package com.cytavex.cdmwizard.model.api.input;

/**
 * A choice ("FreeText") that takes a text typed by the user when checked.
 */
public class FreeTextChoice extends Choice {
    FreeTextChoice() {
        //provided for POJO frameworks
    }
}
