/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.enumeration;

/**
 * Kind of command sent to a module configuration.
 */
public enum CommandType {
    START,
    EXECUTE,
    UPDATE,
    STOP
}
