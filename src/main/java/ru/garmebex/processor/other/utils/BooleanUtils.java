/*
 * Static Boolean helpers that tolerate missing flags.
 */
package ru.garmebex.processor.other.utils;

public class BooleanUtils {
    /**
     * True for null and false; only Boolean.TRUE gives false.
     */
    public static boolean isNotTrue(Boolean value) {
        return !Boolean.TRUE.equals(value);
    }

    /**
     * "true" in any case gives true; null and any other text give false.
     */
    public static boolean toBoolean(String value) {
        // Boolean.parseBoolean ignores case, so "TRUE" gives true while "yes" or "1" give false.
        return Boolean.parseBoolean(value);
    }
}
