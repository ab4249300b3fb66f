/*
 * Static null-safe emptiness checks for any Collection.
 */
package ru.garmebex.processor.other.utils;

import java.util.Collection;

public class CollectionUtils {
    /**
     * True for a null or empty collection.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * The negation of isEmpty: true only for a non-null collection with at least one element.
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
