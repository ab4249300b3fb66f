/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

import ru.garmebex.api.enumeration.ValueType;

/**
 * Typed value: a ValueType plus the Java object of that type.
 */
public interface IValue {

    ValueType getType();

    /**
     * Value whose class follows getType(), see ValueType.
     */
    Object getValue();
}
