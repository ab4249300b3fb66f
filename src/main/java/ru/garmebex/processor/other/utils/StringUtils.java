/*
 * Static string helpers that accept null and answer with null or false instead of throwing. They
 * take CharSequence or String and convert through toString where a String method is needed.
 */
package ru.garmebex.processor.other.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.StringTokenizer;

/**
 * Null-safe string helpers.
 */
public class StringUtils {
    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(CharSequence cs) {
        // String.isBlank tests every character with Character.isWhitespace, so tabs and line
        // breaks count as blank.
        return cs == null || cs.toString().isBlank();
    }

    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    /**
     * Returns str, or defaultStr when str is null.
     */
    public static String defaultString(String str, String defaultStr) {
        return str != null ? str : defaultStr;
    }

    /**
     * Compares the contents; null equals only null.
     */
    public static boolean equals(CharSequence cs1, CharSequence cs2) {
        if (cs1 == null || cs2 == null) {
            // At least one argument is null here, so this is true only when both are.
            return cs1 == cs2;
        }
        // Compares by content, so a StringBuilder and a String with the same characters are equal.
        return cs1.toString().equals(cs2.toString());
    }

    /**
     * False when either argument is null.
     */
    public static boolean contains(CharSequence str, CharSequence search) {
        return str != null && search != null && str.toString().contains(search);
    }

    /**
     * Joins the elements with the separator; a null element gives "". A null array gives null.
     */
    public static String join(Object[] array, String separator) {
        // Arrays.asList wraps the array as a list view, which the Iterable form then walks in
        // order.
        return array == null ? null : join(Arrays.asList(array), separator);
    }

    /**
     * Joins the elements with the separator; a null element gives "". A null iterable gives null.
     */
    public static String join(Iterable<?> iterable, String separator) {
        if (iterable == null) {
            return null;
        }
        // A null separator becomes "", so ["a", null, "b"] gives "a,,b" with "," and "ab" with
        // null.
        StringJoiner joiner = new StringJoiner(defaultString(separator, ""));
        iterable.forEach(o -> joiner.add(Objects.toString(o, "")));
        return joiner.toString();
    }

    /**
     * Splits on any of the separator characters (whitespace when null) and drops empty tokens, so
     * ".2.0" with "." gives ["2", "0"]. A null text gives null.
     */
    public static String[] split(String str, String separatorChars) {
        if (str == null) {
            return null;
        }
        // With no delimiter argument, StringTokenizer splits on space, tab, newline, carriage
        // return and form feed.
        StringTokenizer tokenizer = separatorChars == null
                ? new StringTokenizer(str)
                : new StringTokenizer(str, separatorChars);
        List<String> result = new ArrayList<>();
        while (tokenizer.hasMoreTokens()) {
            result.add(tokenizer.nextToken());
        }
        // Text made only of separators gives an empty array, e.g. ".." with ".".
        return result.toArray(new String[0]);
    }
}
