/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.enumeration;

/**
 * Type of an IValue. The Java class of the value follows the constant: STRING String, BYTE Byte,
 * SHORT Short, INTEGER Integer, LONG Long, FLOAT Float, DOUBLE Double, BIG_INTEGER BigInteger,
 * BIG_DECIMAL BigDecimal, BYTES byte[], BOOLEAN Boolean, OBJECT_ARRAY ObjectArray.
 */
public enum ValueType {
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
    OBJECT_ARRAY
}
