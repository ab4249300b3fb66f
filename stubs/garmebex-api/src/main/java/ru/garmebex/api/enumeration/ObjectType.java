/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.enumeration;

/**
 * Type of an ObjectField value or of the elements of an ObjectArray. The first twelve constants
 * carry the names of the ValueType constants and the same Java classes, so a field fills from an
 * IValue and an element converts back to a ValueType by name. OBJECT_ELEMENT stands for
 * ObjectElement. VALUE_ANY is for arrays only and means mixed elements, each of any class.
 */
public enum ObjectType {
    STRING,
    BYTE,
    SHORT,
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    BIG_INTEGER,
    BIG_DECIMAL,
    BYTES,
    BOOLEAN,
    OBJECT_ARRAY,
    OBJECT_ELEMENT,
    VALUE_ANY
}
