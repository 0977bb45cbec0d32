/*
 * Returns an empty java8.util Stream backed by an empty list.
 */
package com.cytavex.cdmwizard.util;

import java.util.Collections;

import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

public final class Streams {

    private Streams() {}

    public static <T extends Object> Stream<T> empty() {
        return StreamSupport.stream(Collections.emptyList());
    }
}
