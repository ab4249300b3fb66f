/*
 * Maps Java values to a ValueType, encodes them to bytes and decodes them back, using text for
 * everything except raw bytes and booleans. bytesToValue reverses valueToBytes for a matching type
 * by parsing the UTF-8 text through createObjectVariableFromString. Both JSON converter fields
 * must be assigned before any OBJECT_ARRAY value is encoded or decoded. lastN and
 * getStackTraceAsString are independent helpers.
 */
package ru.garmebex.processor.other.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collector;

import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.enumeration.ValueType;

/**
 * Conversions between values, their ValueType and the bytes that Value stores them as.
 * Encoding: BYTES as is, BOOLEAN as one byte (1 or 0), OBJECT_ARRAY as the UTF-8 of
 * jsonConverterTo, every other type as the UTF-8 of its toString(), which the matching
 * valueOf or constructor reads back exactly.
 */
public class ValueUtils {
    /**
     * JSON to ObjectArray. Set by ProcessorImpl for the whole process.
     */
    public static Function<String, ObjectArray> jsonConverterFrom;

    /**
     * ObjectArray to JSON. Set by ProcessorImpl for the whole process.
     */
    public static Function<ObjectArray, String> jsonConverterTo;

    /**
     * The ValueType of the value's class, or null for null and for any other class.
     */
    public static ValueType getValueType(Object value) {
        // Only these exact boxed classes match, so an AtomicInteger or an int[] gives null even
        // though it holds numbers.
        if (value instanceof String) {
            return ValueType.STRING;
        } else if (value instanceof Byte) {
            return ValueType.BYTE;
        } else if (value instanceof Short) {
            return ValueType.SHORT;
        } else if (value instanceof Integer) {
            return ValueType.INTEGER;
        } else if (value instanceof Long) {
            return ValueType.LONG;
        } else if (value instanceof Float) {
            return ValueType.FLOAT;
        } else if (value instanceof Double) {
            return ValueType.DOUBLE;
        } else if (value instanceof BigInteger) {
            return ValueType.BIG_INTEGER;
        } else if (value instanceof BigDecimal) {
            return ValueType.BIG_DECIMAL;
        } else if (value instanceof byte[]) {
            return ValueType.BYTES;
        } else if (value instanceof Boolean) {
            return ValueType.BOOLEAN;
        } else if (value instanceof ObjectArray) {
            return ValueType.OBJECT_ARRAY;
        }
        return null;
    }

    /**
     * The ValueType a value can be stored with as is, or null when it has to be stored as its
     * toString(). ObjectArray counts as simple: setVariable(key, ObjectArray) passes through
     * convertInput, and addMessage/addError(List) sit beside typed ObjectArray overloads.
     */
    public static ValueType getValueTypeSimple(Object value) {
        // Delegates without change, so both methods give the same type for every value.
        return getValueType(value);
    }

    /**
     * Encodes the value, or returns null when it cannot: a null type or value, or a value whose
     * class does not match the type.
     */
    public static byte[] valueToBytes(ValueType type, Object value) {
        // getValueType(null) is null, so a null value also fails this test; a mismatch such as
        // INTEGER with 5L gives null rather than a converted encoding.
        if (type == null || type != getValueType(value)) {
            return null;
        }
        switch (type) {
            case BYTES:
                // Returns the given array itself, so later changes to that array show in the
                // result.
                return (byte[]) value;
            case BOOLEAN:
                // true becomes {1} and false becomes {0}.
                return new byte[]{(byte) ((Boolean) value ? 1 : 0)};
            case OBJECT_ARRAY:
                // Throws NullPointerException if jsonConverterTo has not been assigned.
                return jsonConverterTo.apply((ObjectArray) value).getBytes(StandardCharsets.UTF_8);
            default:
                // E.g. DOUBLE 1.5 becomes the bytes of "1.5"; BigDecimal may write an exponent
                // such as "1E+3", which its constructor reads back.
                return value.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Decodes what valueToBytes wrote. Null data or a null type gives null.
     */
    public static Object bytesToValue(ValueType type, byte[] data) {
        if (type == null || data == null) {
            return null;
        }
        switch (type) {
            case BYTES:
                return data;
            case BOOLEAN:
                // Any non-zero first byte reads as true; data must hold at least one byte, because
                // an empty array throws ArrayIndexOutOfBoundsException.
                return data[0] != 0;
            default:
                // Every other type, OBJECT_ARRAY included, is decoded from its UTF-8 text.
                return createObjectVariableFromString(type, new String(data, StandardCharsets.UTF_8));
        }
    }

    /**
     * The object of the type's class parsed from text, e.g. INTEGER and "5" give 5. BYTES gives
     * the UTF-8 of the text and OBJECT_ARRAY goes through jsonConverterFrom.
     */
    public static Object createObjectVariableFromString(ValueType type, String text) {
        switch (type) {
            case STRING:
                return text;
            case BYTE:
                // valueOf throws NumberFormatException for text that does not parse or is out of
                // range, e.g. "300" for BYTE.
                return Byte.valueOf(text);
            case SHORT:
                return Short.valueOf(text);
            case INTEGER:
                return Integer.valueOf(text);
            case LONG:
                return Long.valueOf(text);
            case FLOAT:
                // toString writes NaN and infinities as "NaN" and "Infinity", which valueOf
                // accepts, so these values round-trip.
                return Float.valueOf(text);
            case DOUBLE:
                return Double.valueOf(text);
            case BIG_INTEGER:
                return new BigInteger(text);
            case BIG_DECIMAL:
                return new BigDecimal(text);
            case BYTES:
                return text.getBytes(StandardCharsets.UTF_8);
            case BOOLEAN:
                // Case is ignored; any text other than "true" gives false.
                return Boolean.valueOf(text);
            case OBJECT_ARRAY:
                // Needs jsonConverterFrom to be assigned first.
                return jsonConverterFrom.apply(text);
            default:
                // A ValueType not listed above gives null.
                return null;
        }
    }

    /**
     * The full stack trace as printStackTrace writes it, with causes and suppressed exceptions.
     */
    public static String getStackTraceAsString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Collects the last n elements in encounter order; n <= 0 gives an empty list.
     */
    public static <T> Collector<T, ?, List<T>> lastN(int n) {
        // Clamping to 0 makes the trimming loops below drop every element when n is negative.
        int limit = Math.max(n, 0);
        // A LinkedList lets the oldest element be removed from the front cheaply; the finisher
        // copies the result into an ArrayList.
        return Collector.<T, LinkedList<T>, List<T>>of(
                LinkedList::new,
                (list, t) -> {
                    // Trimming after each add keeps at most limit elements. For n = 2 over 1, 2, 3
                    // the list goes [1], [1, 2], [1, 2, 3], then [2, 3].
                    list.addLast(t);
                    while (list.size() > limit) {
                        list.removeFirst();
                    }
                },
                (left, right) -> {
                    // In a parallel stream, left comes before right in encounter order, so
                    // appending and then trimming from the front keeps the overall last n. For
                    // example, [1, 2] and [3, 4] with n = 3 give [2, 3, 4].
                    left.addAll(right);
                    while (left.size() > limit) {
                        left.removeFirst();
                    }
                    return left;
                },
                ArrayList::new);
    }
}
