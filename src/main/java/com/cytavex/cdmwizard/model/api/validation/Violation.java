/*
 * Immutable record of a failed check: the question, its response and a string resource id for the
 * reason, which ResponseValidator.displayViolation shows to the user.
 */
package com.cytavex.cdmwizard.model.api.validation;

import android.support.annotation.StringRes;

import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.output.Response;

public class Violation {

    private final Question question;
    private final Response response;
    @StringRes
    private final int reason;

    /**
     * Package-private, so only rules in this package create violations.
     */
    Violation(Question question, Response response, @StringRes int reason) {
        this.question = question;
        this.response = response;
        this.reason = reason;
    }

    public Question question() {
        return question;
    }

    public Response response() {
        return response;
    }

    @StringRes
    public int reason() {
        return reason;
    }
}
