/*
 * Top-level payload for submitting answers: the wizard's id and revision, the same pair Wizard
 * uses for equality, plus one Response per question. The list passed in is stored as is, so later
 * changes to it show up in what gets serialized.
 */
package com.cytavex.cdmwizard.model.api.output;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResponseWrapper {
    @SerializedName("wizard_id")
    private int wizardId;

    @SerializedName("wizard_revision")
    private int wizardRevision;

    @SerializedName("question_responses")
    private List<Response> responses;

    public ResponseWrapper(final int wizardId, final int wizardRevision, final List<Response> responses) {
        this.wizardId = wizardId;
        this.wizardRevision = wizardRevision;
        this.responses = responses;
    }

    ResponseWrapper() {
        // POJO constructor
    }

    public int wizardId() {
        return wizardId;
    }

    public int wizardRevision() {
        return wizardRevision;
    }

    public List<Response> responses() {
        return responses;
    }
}
