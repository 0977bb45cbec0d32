package com.cytavex.cdmwizard.model.api.validation;

import android.support.annotation.Nullable;

/**
 * Both flags false means the rule neither validates nor invalidates, and the validator skips the
 * result. The violation is read only when impliesInvalid is set.
 */
class RuleResult {

    private final boolean impliesValid;
    private final boolean impliesInvalid;
    @Nullable
    private final Violation violation;

    RuleResult(boolean impliesValid, boolean impliesInvalid, @Nullable Violation violation) {
        this.impliesValid = impliesValid;
        this.impliesInvalid = impliesInvalid;
        this.violation = violation;
    }

    /**
     * An identity rule is a rule that - if true - will make the answer valid regardless of the other rules.
     */
    boolean impliesValid() {
        return impliesValid;
    }

    /**
     * An invalid rule is a rule that - if true - will make the answer invalid unless another rule implies validity, and its violation is returned.
     */
    boolean impliesInvalid() {
        return impliesInvalid;
    }

    @Nullable
    Violation violation() {
        return violation;
    }

}
