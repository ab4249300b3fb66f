/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.enumeration;

/**
 * How a MODULE_CONFIGURATION or EXECUTION_CONTEXT source reads commands. ALL: all commands.
 * NEW: cached commands since the last read. NEW_ALL: all commands since the last read. LAST: the
 * last countLast cached commands. LAST_ALL: the last countLast of all commands.
 */
public enum SourceGetType {
    ALL,
    NEW,
    NEW_ALL,
    LAST,
    LAST_ALL
}
