/*
 * Builds a Set backed by an IdentityHashMap, so members are compared with == instead of equals and
 * hashCode.
 */
package com.cytavex.cdmwizard.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class CollectionsUtil {

    public static <T> Set<T> newIdentityHashSet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }
}
