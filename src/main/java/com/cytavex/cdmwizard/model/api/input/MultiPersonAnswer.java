package com.cytavex.cdmwizard.model.api.input;

/**
 * A table whose entries are people; every field of every entry must be filled.
 */
public class MultiPersonAnswer extends TableAnswer {
    MultiPersonAnswer() {
        //provided for POJO frameworks
    }
}
