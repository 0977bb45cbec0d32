package com.cytavex.cdmwizard.model.api.output;

/**
 * Every answer type extends this, and each concrete subclass needs its own entry in
 * ResponseContentAdapter's type map.
 */
public class ResponseContent {

    // must inherit from this, marker class
    public ResponseContent() {
    }
}
