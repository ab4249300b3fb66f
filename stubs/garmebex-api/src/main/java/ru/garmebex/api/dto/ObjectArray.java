/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.garmebex.api.enumeration.ObjectType;

/**
 * Ordered array of values of one ObjectType: numbers, strings, bytes, booleans, ObjectElements or
 * nested ObjectArrays. A VALUE_ANY array holds elements of any class. The element list is fixed;
 * only the fields of its elements can change.
 */
public class ObjectArray implements Cloneable {

    private final List<Object> elements;

    private final ObjectType type;

    /**
     * Array of OBJECT_ELEMENT type.
     */
    public ObjectArray(ObjectElement[] elements) {
        this(Arrays.asList(elements), ObjectType.OBJECT_ELEMENT);
    }

    /**
     * Copies the list.
     */
    public ObjectArray(List<?> objects, ObjectType type) {
        this.type = type;
        this.elements = Collections.unmodifiableList(new ArrayList<>(objects));
    }

    public int size() {
        return elements.size();
    }

    public Object get(int i) {
        return elements.get(i);
    }

    /**
     * Type of every element, or VALUE_ANY for mixed elements.
     */
    public ObjectType getType() {
        return type;
    }

    /**
     * Deep copy: nested arrays, elements, fields and byte arrays are copied, so changing a field of
     * the copy leaves this array as it is.
     */
    @Override
    public ObjectArray clone() {
        List<Object> copy = new ArrayList<>(elements.size());
        elements.forEach(o -> copy.add(copyOf(o)));
        return new ObjectArray(copy, type);
    }

    static Object copyOf(Object value) {
        if (value instanceof ObjectArray) {
            return ((ObjectArray) value).clone();
        }
        if (value instanceof ObjectElement) {
            return ((ObjectElement) value).copy();
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value;
    }
}
