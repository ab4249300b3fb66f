/*
 * Holds one static null-safe check for object arrays; primitive arrays such as int[] do not fit
 * its Object[] parameter.
 */
package ru.garmebex.processor.other.utils;

public class ArrayUtils {
    /**
     * True when the array is not null and has at least one element.
     */
    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
