/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Record of named fields, the element of an OBJECT_ELEMENT array.
 */
public class ObjectElement {

    private final List<ObjectField> fields;

    public ObjectElement() {
        this(List.of());
    }

    /**
     * Copies the list; the fields themselves are kept, not copied.
     */
    public ObjectElement(List<ObjectField> fields) {
        this.fields = Collections.unmodifiableList(new ArrayList<>(fields));
    }

    /**
     * Fields in order. The list is read-only, but the fields are the live ones.
     */
    public List<ObjectField> getFields() {
        return fields;
    }

    ObjectElement copy() {
        List<ObjectField> copy = new ArrayList<>(fields.size());
        fields.forEach(f -> copy.add(f.copy()));
        return new ObjectElement(copy);
    }
}
