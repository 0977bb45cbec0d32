package com.cytavex.cdmwizard.util;

import java.util.HashMap;
import java.util.Map;

public final class MapUtils {

    private MapUtils() { /* no instances */ }

    /**
     * Swaps keys and values. The values must be unique; a duplicate throws IllegalArgumentException.
     */
    public static <K, V> Map<V, K> reverse(Map<K, V> map) {
        Map<V, K> result = new HashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (result.put(entry.getValue(), entry.getKey()) != null) {
                throw new IllegalArgumentException("Duplicate value: " + entry.getValue());
            }
        }
        return result;
    }
}
