/*
 * One static comparison helper over primitive longs; a boxed null Long passed in throws
 * NullPointerException on unboxing.
 */
package ru.garmebex.processor.other.utils;

public class NumberUtils {
    /**
     * Same as Long.compare: negative, zero or positive as a is less than, equal to or greater
     * than b.
     */
    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }
}
