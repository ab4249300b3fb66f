/* Stand-in for the maker's module ru.garmebex.utils, written from this project's callers. */
package ru.garmebex.smc.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.dto.ObjectField;
import ru.garmebex.api.enumeration.ObjectType;
import ru.garmebex.api.enumeration.ValueType;

/**
 * Helpers for typed values and object arrays. A field path names nested fields separated by
 * dots, e.g. "a.b.c"; a step through an array goes through each of its elements.
 */
public final class ModuleUtils {

    /**
     * Separator of the segments of a field path.
     */
    private static final Pattern PATH_SEPARATOR = Pattern.compile(".", Pattern.LITERAL);

    /**
     * Stack frames of these packages (reflection and JDK internals) are dropped by filterException.
     */
    private static final String[] FILTERED_FRAMES = {"java.lang.reflect.", "java.lang.invoke.",
            "jdk.internal.", "sun.reflect.", "sun.invoke."};

    private ModuleUtils() {
    }

    /**
     * Drops reflection and JDK internal frames from the stack trace of e, its causes and its
     * suppressed exceptions, in place.
     */
    public static void filterException(Throwable e) {
        filterException(e, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private static void filterException(Throwable e, Set<Throwable> seen) {
        if (e == null || !seen.add(e)) {
            return;
        }
        List<StackTraceElement> frames = new ArrayList<>();
        for (StackTraceElement frame : e.getStackTrace()) {
            if (!isFiltered(frame.getClassName())) {
                frames.add(frame);
            }
        }
        e.setStackTrace(frames.toArray(new StackTraceElement[0]));
        for (Throwable s : e.getSuppressed()) {
            filterException(s, seen);
        }
        filterException(e.getCause(), seen);
    }

    private static boolean isFiltered(String className) {
        for (String prefix : FILTERED_FRAMES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One list per path, in path order, with the fields found at that path in the elements of
     * the array, in element order. The fields are the live ones of the array.
     */
    public static List<List<ObjectField>> findFields(ObjectArray array, List<String> paths) {
        List<ObjectElement> elements = new ArrayList<>();
        collectElements(array, elements);
        List<List<ObjectField>> result = new ArrayList<>(paths.size());
        for (String path : paths) {
            result.add(findFields(elements, splitFieldNames(path), 0));
        }
        return result;
    }

    /**
     * Fields reached from the elements by following names from segment index on. A field that
     * matches an inner segment is entered when it holds an ObjectElement or an array of them.
     */
    public static List<ObjectField> findFields(List<ObjectElement> elements, String[] names, int index) {
        List<ObjectField> result = new ArrayList<>();
        if (index < 0 || index >= names.length) {
            return result;
        }
        for (ObjectElement element : elements) {
            for (ObjectField field : element.getFields()) {
                if (!names[index].equals(field.getName())) {
                    continue;
                }
                if (index == names.length - 1) {
                    result.add(field);
                } else {
                    List<ObjectElement> children = new ArrayList<>();
                    collectElements(field.getValue(), children);
                    result.addAll(findFields(children, names, index + 1));
                }
            }
        }
        return result;
    }

    private static void collectElements(Object value, List<ObjectElement> elements) {
        if (value instanceof ObjectElement) {
            elements.add((ObjectElement) value);
        } else if (value instanceof ObjectArray) {
            ObjectArray array = (ObjectArray) value;
            for (int i = 0; i < array.size(); i++) {
                collectElements(array.get(i), elements);
            }
        }
    }

    /**
     * Splits a field path at the dots; empty segments are kept and match no field.
     */
    public static String[] splitFieldNames(String fieldName) {
        return PATH_SEPARATOR.split(fieldName, -1);
    }

    public static boolean isObjectArray(IValue v) {
        return v != null && v.getType() == ValueType.OBJECT_ARRAY && v.getValue() instanceof ObjectArray;
    }

    public static boolean isObjectArray(ObjectField f) {
        return f != null && f.getValue() instanceof ObjectArray;
    }

    public static boolean isObjectElement(ObjectField f) {
        return f != null && f.getValue() instanceof ObjectElement;
    }

    public static boolean isNumber(IValue v) {
        return v != null && v.getValue() instanceof Number;
    }

    public static boolean isNumber(ObjectField f) {
        return f != null && f.getValue() instanceof Number;
    }

    public static boolean isString(IValue v) {
        return v != null && v.getValue() instanceof String;
    }

    public static boolean isString(ObjectField f) {
        return f != null && f.getValue() instanceof String;
    }

    /**
     * True for an OBJECT_ELEMENT array, or a non-empty VALUE_ANY array holding only ObjectElements,
     * so every element can be cast.
     */
    public static boolean isArrayContainObjectElements(ObjectArray a) {
        if (a.getType() == ObjectType.OBJECT_ELEMENT) {
            return true;
        }
        if (a.getType() != ObjectType.VALUE_ANY || a.size() == 0) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!(a.get(i) instanceof ObjectElement)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for an array of a numeric type, or a VALUE_ANY array holding at least one Number.
     */
    public static boolean isArrayContainNumber(ObjectArray a) {
        switch (a.getType()) {
            case BYTE:
            case SHORT:
            case INTEGER:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case BIG_INTEGER:
            case BIG_DECIMAL:
                return true;
            default:
                return anyElement(a, o -> o instanceof Number);
        }
    }

    /**
     * True for a STRING array, or a VALUE_ANY array holding at least one String.
     */
    public static boolean isArrayContainString(ObjectArray a) {
        return a.getType() == ObjectType.STRING || anyElement(a, o -> o instanceof String);
    }

    /**
     * True for an OBJECT_ARRAY array, or a VALUE_ANY array holding at least one ObjectArray.
     */
    public static boolean isArrayContainArrays(ObjectArray a) {
        return a.getType() == ObjectType.OBJECT_ARRAY || anyElement(a, o -> o instanceof ObjectArray);
    }

    private static boolean anyElement(ObjectArray a, Predicate<Object> test) {
        if (a.getType() != ObjectType.VALUE_ANY) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (test.test(a.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * ValueType of the field's value, see convertTo.
     */
    public static ValueType toValueType(ObjectField f) {
        return convertTo(f.getType());
    }

    /**
     * ValueType of the same name as the ObjectType, or null for OBJECT_ELEMENT and VALUE_ANY,
     * which have none.
     */
    public static ValueType convertTo(ObjectType t) {
        if (t == null || t == ObjectType.OBJECT_ELEMENT || t == ObjectType.VALUE_ANY) {
            return null;
        }
        return ValueType.valueOf(t.name());
    }

    /**
     * The value as an ObjectArray, or null when it is not one.
     */
    public static ObjectArray getObjectArray(IValue v) {
        return isObjectArray(v) ? (ObjectArray) v.getValue() : null;
    }

    public static String getString(IValue v) {
        return isString(v) ? (String) v.getValue() : null;
    }

    public static String getString(ObjectField f) {
        return isString(f) ? (String) f.getValue() : null;
    }

    public static Number getNumber(IValue v) {
        return isNumber(v) ? (Number) v.getValue() : null;
    }

    public static Number getNumber(ObjectField f) {
        return isNumber(f) ? (Number) f.getValue() : null;
    }
}
