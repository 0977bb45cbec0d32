package com.cytavex.cdmwizard.model.api.input;

/**
 * An output definition of a wizard. The app reads none of its content, so no field is mapped.
 */
public class Output {
    Output() {
        //provided for POJO frameworks
    }
}
