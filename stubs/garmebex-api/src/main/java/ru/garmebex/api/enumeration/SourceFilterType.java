/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.enumeration;

/**
 * Kind of filter applied to the messages of a context source.
 */
public enum SourceFilterType {
    POSITION,
    NUMBER,
    STRING_EQUAL,
    STRING_CONTAIN,
    OBJECT_PATHS
}
