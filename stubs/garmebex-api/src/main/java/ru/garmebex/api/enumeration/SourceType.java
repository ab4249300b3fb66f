/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.enumeration;

/**
 * Kind of input source of an execution context.
 */
public enum SourceType {
    MODULE_CONFIGURATION,
    EXECUTION_CONTEXT,
    STATIC_VALUE,
    MULTIPART,
    CALLER,
    CALLER_RELATIVE_NAME,
    OBJECT_ARRAY
}
