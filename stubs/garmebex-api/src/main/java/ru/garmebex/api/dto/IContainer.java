/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

/**
 * Read-only view of a container of configurations.
 */
public interface IContainer {

    String getName();

    boolean isEnable();
}
