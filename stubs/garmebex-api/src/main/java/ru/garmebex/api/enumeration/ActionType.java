/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.enumeration;

/**
 * Step of a process run as a module sees it.
 */
public enum ActionType {
    START,
    EXECUTE,
    UPDATE,
    STOP
}
