/*
 * Static null-safe emptiness checks for maps, in the same form as CollectionUtils.
 */
package ru.garmebex.processor.other.utils;

import java.util.Map;

public class MapUtils {
    /**
     * True for a null or empty map.
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * True only for a non-null map with at least one entry.
     */
    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }
}
